/*
 * Groups every GoldField in a document by field name, turns each one into a map of name, value,
 * begin and end, serializes the whole grouping to JSON with the shared Gson instance, and passes
 * it with the document id to writeMetadata under the "golds" subfolder of the metadata path.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.metadata;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.search.custom.BaseMetadataWriter;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes golds metadata (if available), grouped by field name.
 */
public class IeGoldMetadataWriter extends BaseMetadataWriter {

    private static final String METADATA_GOLDS_DIR = "golds";

    @Override
    public void process(Document document, Path metadataPath) {
        Map<String, List<Map<String, Object>>> golds = new HashMap<>();
        document.findAll(GoldField.class)
                .forEach(e -> {
                    // The list is created the first time a name appears, so two golds named
                    // "total" end up in one list under "total", in the order findAll returns them.
                    if (!golds.containsKey(e.getName())) {
                        golds.put(e.getName(), new ArrayList<>());
                    }
                    // Guava's ImmutableMap builder rejects null values, so a gold whose value is
                    // null makes build throw.
                    golds.get(e.getName()).add(ImmutableMap.<String, Object>builder()
                            .put("name", e.getName())
                            .put("value", e.getValue())
                            .put("begin", e.getBegin())
                            .put("end", e.getEnd())
                            .build());
                });
        String metadataJson = GsonUtils.GSON.toJson(golds);
        writeMetadata(metadataJson, document.getId(), metadataPath.resolve(METADATA_GOLDS_DIR));
    }
}
