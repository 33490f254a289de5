/*
 * Turns the elements of one chosen type found in a document into metadata records and writes them
 * as a JSON array, one file per document. process checks the folder and wraps any failure.
 * writeMetaData gathers the elements and converts each through the subclass's convertToMetaData,
 * and getMetadataFilePath names the target file. Subclasses fix both the element type and the
 * record type.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLMetaData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public abstract class AutoMLBaseMetaDataWriteProcessor<T extends AutoMLMetaData, E extends Element> implements AutoMLProcessor {

    protected String metaDataFolder;
    private Class<E> elementClass;

    public AutoMLBaseMetaDataWriteProcessor(Class<E> elementClass, String metaDataFolder) {
        this.metaDataFolder = metaDataFolder;
        this.elementClass = elementClass;
    }

    @Override
    public void process(Document document) {
        try {
            // A null folder makes the processor do nothing: no file is written for the document.
            if (metaDataFolder != null) {
                Path output = Paths.get(metaDataFolder);
                writeMetaData(document, output);
            }
        } catch (Exception e) {
            // Any failure, including one already wrapped by writeMetaData, is wrapped again with
            // the document id so the failing input can be identified.
            throw new SdkException("Error processing document:"+document.getId(), e);
        }
    }

    protected abstract T convertToMetaData(E field);

    protected void writeMetaData(Document document, Path metaDataPath) {
        // All elements of the configured class are collected; when there are none the file is
        // still written, holding an empty JSON array.
        List<T> metaDataList = document.findAll(elementClass).stream()
                .map(this::convertToMetaData)
                .collect(Collectors.toList());
        try {
            FileUtils.write(getMetadataFilePath(document, metaDataPath).toFile(), GsonUtils.GSON.toJson(metaDataList), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    protected Path getMetadataFilePath(Document document, Path metaDataPath) {
        String baseFileName = FeatureFileUtils.restoreOriginalFileName(FilenameUtils.getName(document.getId()));
        return metaDataPath.resolve(baseFileName + ".json");
    }
}
