/*
 * Converts each processed document to tagged text with the transformer and writes it as a result
 * file under an evaluation results directory. initialize must run before process because it sets
 * the output path. With a target subdirectory set, that subdirectory of the evaluation directory
 * is deleted if present and recreated empty; otherwise files go straight into the evaluation
 * directory. Instances are made through the Builder, which also supplies the transformer.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ie.IeExtractionResultWriter;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * AutoML IE VDS SDk processor to generate IE evaluation result files for each document
 */
public class IeEvaluationResultDocumentProcessor implements AutoMLProcessor {
    private String evalResultsDir;
    private String targetDir;
    /**
     * Resolved only in initialize, so it is null until then.
     */
    private Path taggedPath;
    private AutoMLTransformer autoMLTransformer;

    private IeExtractionResultWriter ieExtractionResultWriter;

    private IeEvaluationResultDocumentProcessor(Builder builder) {
        this.evalResultsDir = builder.evalResultsDir;
        this.targetDir = builder.targetDir;
        this.autoMLTransformer = builder.autoMLTransformer;
        // The writer is built here rather than through the Builder, always with the flag true.
        this.ieExtractionResultWriter = new IeExtractionResultWriter(true);
    }

    @OnInit
    public void initialize() {
        if (targetDir != null) {
            taggedPath = Paths.get(evalResultsDir).resolve(targetDir);
            try {
                AutoMlFileUtils.deleteFolderIfExists(taggedPath.toFile());
                // createDirectory makes only this one folder, so the evaluation directory must
                // already exist; any IOException is rethrown as SdkException.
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
        String taggedDocumentText = autoMLTransformer.process(document);
        String documentId = document.getId();

        String originalFileName = Paths.get(documentId).getFileName().toString();
        ieExtractionResultWriter.writeResults(originalFileName, taggedDocumentText, taggedPath);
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

        public IeEvaluationResultDocumentProcessor build() {
            return new IeEvaluationResultDocumentProcessor(this);
        }

        public Builder taggedXmlProcessor(AutoMLTransformer autoMLTransformer) {
            this.autoMLTransformer = autoMLTransformer;
            return this;
        }
    }
}
