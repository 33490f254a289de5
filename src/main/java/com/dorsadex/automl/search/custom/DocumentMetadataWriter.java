/*
 * Contract for writers that store one document's metadata under a directory.
 */
package com.dorsadex.automl.search.custom;

import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;

public interface DocumentMetadataWriter {

    void process(Document document, Path metadataPath);

}
