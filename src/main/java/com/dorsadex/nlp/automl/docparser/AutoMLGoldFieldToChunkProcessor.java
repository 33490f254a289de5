/*
 * Turns the gold fields of an AutoMLDocument into Chunk elements. It shows gold elements while
 * collecting them, groups fields by name plus tag order, adds one chunk spanning each group, and
 * merges multi-field groups into a single gold field. The collected fields stay in an instance
 * field that equals and hashCode depend on.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

public class AutoMLGoldFieldToChunkProcessor implements AutoMLProcessor {
    /**
     * Set by each process call and read by convertGoldFields; equals and hashCode read it too, so
     * equality can change after processing.
     */
    private Collection<GoldField> goldFields;

    @Override
    public void process(final Document document) {
        // Any Document that is not an AutoMLDocument throws ClassCastException here.
        final AutoMLDocument automlDocument = (AutoMLDocument) document;
        // Gold elements must be visible for findAll to see them, and the document must be writable
        // for the later adds and removals.
        automlDocument.setMode(new DocumentMode().readOnly(false).showGoldElements(true));
        goldFields = automlDocument.findAll(GoldField.class);
        convertGoldFields(automlDocument);
        // Switches back to a mode that hides gold elements, still not read-only.
        automlDocument.setMode(new DocumentMode().readOnly(false).showGoldElements(false));
    }

    private void convertGoldFields(final Document document) {
        // fields without a tag order each get a group of their own
        final Map<String, List<GoldField>> fieldGroups = goldFields.stream().collect(Collectors.groupingBy(field -> {
            String tagOrder = field.getAttributes().getOrDefault("tagorder", null);

            if (tagOrder == null) {
                tagOrder = UUID.randomUUID().toString();
            }

            // Example: two fields named date with tagorder 1 both get the key date1 and form one
            // group.
            return field.getName() + tagOrder;
        }));

        for (List<GoldField> fieldGroup : fieldGroups.values()) {
            // Attributes of the first field in the group are the ones copied onto a merged gold
            // field.
            final Map<String, String> attributes = fieldGroup.iterator().next().getAttributes();

            // Groups from groupingBy are never empty, so begin always drops from MAX_VALUE to a
            // real offset.
            int begin = Integer.MAX_VALUE;
            int end = 0;
            String chunkType = null;

            for (GoldField goldField : fieldGroup) {
                begin = Math.min(begin, goldField.getBegin());
                end = Math.max(end, goldField.getEnd());

                // chunkType ends up as the name of the last field in the group.
                chunkType = goldField.getName();
            }

            // Uses the first data-value found in the group, or null if none has one.
            final String dataValue = fieldGroup.stream()
                    .filter(goldField -> goldField.getAttributes().get("data-value") != null)
                    .map(goldField -> goldField.getAttributes().get("data-value"))
                    .findFirst()
                    .orElse(null);

            document.add(Chunk.descriptor()
                    .setChunkType(chunkType)
                    .setBegin(begin)
                    .setEnd(end)
                    .setDataValue(dataValue));

            // Example: fields at [10,15) and [20,25) are removed and replaced by one gold field at
            // [10,25); a single-field group keeps its original field.
            if (fieldGroup.size() > 1) {
                fieldGroup.forEach(document::remove);
                final GoldField.Descriptor descriptor = GoldField.descriptor()
                        .setBegin(begin)
                        .setEnd(end)
                        .setName(chunkType)
                        .setValue(dataValue);

                attributes.forEach(descriptor::setAttribute);
                document.add(descriptor);
            }
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AutoMLGoldFieldToChunkProcessor)) {
            return false;
        }
        final AutoMLGoldFieldToChunkProcessor that = (AutoMLGoldFieldToChunkProcessor) o;
        return Objects.equals(goldFields, that.goldFields);
    }

    @Override
    public int hashCode() {
        return Objects.hash(goldFields);
    }
}
