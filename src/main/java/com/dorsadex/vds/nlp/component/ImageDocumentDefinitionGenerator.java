/*
 * Builds a document definition from a file. The content is first read as UTF-8 text and kept as-is
 * if it parses as JSON. Otherwise the raw bytes are Base64-encoded and used instead. The content
 * goes to the inherited overload together with the file name and whatever loadSubModelResults
 * returns for that name.
 */
package com.dorsadex.vds.nlp.component;

import com.google.gson.JsonSyntaxException;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.util.ImageUtils;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDocumentDefinitionGenerator extends DocumentDefinitionGenerator {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    public DocumentDefinition prepareDocumentDefinition(Path path) throws IOException {
        final String fileName = path.getFileName().toString();
        String imageContent = FileUtils.readFileToString(path.toFile(), StandardCharsets.UTF_8);
        try {
            // The parsed value is discarded, so this call serves only as a syntax check.
            GsonUtils.GSON.fromJson(imageContent, Object.class);
        } catch (JsonSyntaxException e) {
            final String msg = "Can't parse image as json. Probably it's binary. doc_id: {}";
            logger.debug(msg, fileName);
            // The file is read again as raw bytes because the UTF-8 string could have altered
            // binary data.
            imageContent = ImageUtils.encodeImage(FileUtils.readFileToByteArray(path.toFile()));
        }
        return prepareDocumentDefinition(imageContent, fileName, loadSubModelResults(fileName));
    }
}
