/*
 * Collects the gold labels of a document into a JSON object and writes it as that document's gold
 * metadata. The labels are keyed by name, and each entry holds the name and the begin and end
 * offsets. The JSON goes to the inherited writeMetadata under a "golds" subdirectory of the given
 * metadata path.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.metadata;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.search.custom.BaseMetadataWriter;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldLabel;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class ClassificationGoldMetadataWriter extends BaseMetadataWriter {

    private static final String METADATA_GOLDS_DIR = "golds";

    @Override
    public void process(Document document, Path metadataPath) {
        // The map is keyed by label name, so when two gold labels share a name the one visited
        // later by findAll replaces the earlier one. A document with no gold labels serializes to
        // "{}".
        Map<String, Map<String, Object>> golds = new HashMap<>();
        document.findAll(GoldLabel.class).forEach(goldLabel -> {
            golds.put(goldLabel.getName(), ImmutableMap.<String, Object>builder()
                    .put("name", goldLabel.getName())
                    .put("begin", goldLabel.getBegin())
                    .put("end", goldLabel.getEnd())
                    .build());
        });
        String metadataJson = GsonUtils.GSON.toJson(golds);
        // The document id and the golds subdirectory are passed along with the JSON, so the
        // inherited writer decides the file layout inside that directory.
        writeMetadata(metadataJson, document.getId(), metadataPath.resolve(METADATA_GOLDS_DIR));
    }

}
