/*
 * Writes image-model output. The results JSON goes to the result folder, and when the parsed
 * ImageModelResult carries an image, that image is decoded and written beside it under the
 * document's own file name. Metadata goes through an AutoMLImageResultMetaDataWriteProcessor for
 * the metadata folder. Image failures are only logged, so a bad image never stops the JSON or the
 * metadata from being written.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.writer.image.transform;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.TrainingSetUtil;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLImageResultMetaDataWriteProcessor;
import com.dorsadex.vds.nlp.component.ImageModelResult;
import com.dorsadex.vds.nlp.util.ImageUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageModelResultWriter extends ExtractionResultWriter {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public ImageModelResultWriter(boolean productionExecution) {
        super(productionExecution);
    }

    @Override
    public void writeResults(String originalFileName, String resultsContent, Path outputFolder) {
        String fileName = TrainingSetUtil.getFileNameWithJsonExtension(originalFileName);

        // The content is parsed with the shared Gson instance only to reach the image; the JSON
        // file itself is written from the unparsed string.
        ImageModelResult modelResult = GsonUtils.GSON.fromJson(resultsContent, ImageModelResult.class);
        try {
            FileUtils.write(Paths.get(outputFolder.toString(), fileName).toFile(), resultsContent,
                    StandardCharsets.UTF_8);

            // A result without an image produces just the JSON file.
            if (modelResult.getImage() != null) {
                writeImage(Paths.get(outputFolder.toString(), originalFileName).toFile(), modelResult.getImage());
            }
        } catch (IOException e) {
            throw new SdkException("Extraction results cannot be written for file " + originalFileName, e);
        }
    }

    @Override
    public void writeMetaData(Document document, Path writerFolder) {
        final AutoMLImageResultMetaDataWriteProcessor metaDataWriteProcessor = new AutoMLImageResultMetaDataWriteProcessor(writerFolder.toString());
        metaDataWriteProcessor.process(document);
    }

    /**
     * Decodes the image string with ImageUtils.decodeImage and writes the bytes. Any exception,
     * including a decode failure, is caught and logged as a warning with its stack trace instead
     * of propagating.
     */
    private void writeImage(File outputFile, String image) {
        try {
            byte[] imageBytes = ImageUtils.decodeImage(image);
            FileUtils.writeByteArrayToFile(outputFile, imageBytes);
        } catch (Exception e) {
            logger.warn("Can't write image to results: {}", outputFile.toPath(), e);
        }
    }
}
