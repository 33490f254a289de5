/*
 * Turns every GoldImage annotation in a document into a JSON list of maps holding its bounding
 * box, begin and end. The list goes to the inherited writeMetadata, keyed by the document id,
 * under a golds subdirectory of the metadata path.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image.metadata;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.dorsadex.automl.search.custom.BaseMetadataWriter;
import com.dorsadex.document.result.GoldImage;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

public class ImageGoldMetadataWriter extends BaseMetadataWriter {

    private static final String METADATA_GOLDS_DIR = "golds";

    @Override
    public void process(Document document, Path metadataPath) {
        List<Map<String, Object>> golds = Lists.newArrayList();
        // Entries keep the order findAll returns. A document with no GoldImage still writes an
        // empty JSON list. Guava's ImmutableMap builder rejects null values, so a null bounding
        // box throws here.
        document.findAll(GoldImage.class).forEach(e -> golds.add(ImmutableMap.<String, Object>builder()
                .put("bounding_box", e.getBoundingBox())
                .put("begin", e.getBegin())
                .put("end", e.getEnd())
                .build()));
        String metadataJson = GsonUtils.GSON.toJson(golds);
        writeMetadata(metadataJson, document.getId(), metadataPath.resolve(METADATA_GOLDS_DIR));
    }

}
