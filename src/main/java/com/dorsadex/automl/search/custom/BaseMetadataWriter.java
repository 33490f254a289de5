/*
 * Writes a document's metadata JSON, UTF-8 encoded, to <metadataPath>/<documentId>.json for
 * DocumentMetadataWriter subclasses, creating the directory first when it is missing.
 */
package com.dorsadex.automl.search.custom;

import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.FileUtils;

public abstract class BaseMetadataWriter implements DocumentMetadataWriter {

    protected void writeMetadata(String metadataJson, String documentId, Path metadataPath) {
        File destinationFile = metadataPath.resolve(documentId + ".json").toFile();
        try {
            if (!metadataPath.toFile().exists()) {
                boolean dirsCreated = metadataPath.toFile().mkdirs();
                // A failed mkdirs raises IllegalStateException, which the IOException handler
                // below does not wrap.
                Preconditions.checkState(dirsCreated, "Failed to make metadataPath: %s", metadataPath.toString());
            }
            FileUtils.writeStringToFile(destinationFile, metadataJson, StandardCharsets.UTF_8);
        } catch (IOException e) {
            // Write failures surface as SdkException naming the target file.
            throw new SdkException(String.format("Failed to write metadata: %s", destinationFile.getPath()), e);
        }
    }

}
