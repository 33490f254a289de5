/*
 * Writes each document's tagged text, produced by the configured AutoMLTransformer, to a file
 * named after the document id. Instances come from Builder, and initialize, marked OnInit, must
 * run before process because it sets taggedPath. With a targetDir, that subdirectory of
 * evalResultsDir is deleted and recreated, so earlier output there is lost; otherwise files go
 * directly into evalResultsDir. I/O failures are rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Processor saves a document with XML-inline tags into a specified directory
 * location.
 */
public class TaggedXmlFileProcessor implements AutoMLProcessor {

    private String evalResultsDir;
    private String targetDir;
    private Path taggedPath;
    private AutoMLTransformer autoMLTransformer;

    private TaggedXmlFileProcessor() { }

    /**
     * Copies the builder settings; taggedPath stays unset until initialize runs.
     */
    private TaggedXmlFileProcessor(Builder builder) {
        this.evalResultsDir = builder.evalResultsDir;
        this.targetDir = builder.targetDir;

        this.autoMLTransformer = builder.autoMLTransformer;
    }

    @OnInit
    public void initialize() {
        if (targetDir != null) {
            taggedPath = Paths.get(evalResultsDir).resolve(targetDir);
            try {
                FileUtils.deleteFolderIfExists(taggedPath.toFile());
                // Files.createDirectory fails when evalResultsDir itself does not exist; that
                // IOException surfaces as SdkException.
                Files.createDirectory(taggedPath);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        } else {
            taggedPath = Paths.get(evalResultsDir);
        }
    }

    @Override
    public void process(Document document) {
        // The document id is used unchanged as the file name inside taggedPath.
        File taggedFile = taggedPath.resolve(document.getId()).toFile();
        try {
            String taggedDocumentText = autoMLTransformer.process(document);
            // Overwrites any existing file of the same name, writing UTF-8.
            org.apache.commons.io.FileUtils.write(taggedFile, taggedDocumentText, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    public static class Builder {
        private String evalResultsDir;
        private String targetDir;

        private AutoMLTransformer autoMLTransformer;

        public Builder evalResultsDir(String evalResultsDir) {
            this.evalResultsDir = evalResultsDir;
            return this;
        }

        public Builder targetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }
        public TaggedXmlFileProcessor build() {
            return new TaggedXmlFileProcessor(this);
        }

        /**
         * Despite its name, this sets the transformer that renders the document into tagged text.
         */
        public Builder taggedXmlProcessor(AutoMLTransformer autoMLTransformer) {
            this.autoMLTransformer = autoMLTransformer;
            return this;
        }
    }
}
