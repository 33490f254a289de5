/*
 * Applies a result map returned by a Python pipeline to a document. Each entry under "labels"
 * becomes a Label that spans the whole text. Attributes already on the document are then re-added
 * with JSON-encoded values. Last, each entry under "attrs" is added as a DocumentAttribute whose
 * value is its JSON form. Concrete subclasses only add construction through their builders.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.processor;

import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public abstract class BasePythonClassificationExecutionPipelineProcessor extends BasePipelineExecutionProcessor {

    protected BasePythonClassificationExecutionPipelineProcessor(BasePipelineExecutionProcessor.Builder builder) {
        super(builder);
    }

    @Override
    protected void processResult(Map<String, Object> result, Document document) {
        // Each element must carry a "name" and a "score", and the score must already be a Double,
        // or the cast in createLabelDescriptor fails.
        List<Map<String, Object>> labels = (List<Map<String, Object>>) CommonUtils.getFromMap(result, "labels");
        labels.forEach(label -> document.add(createLabelDescriptor(document, label)));

        // Existing attributes must be re-encoded before the new "attrs" entries are added. Done
        // afterwards, the new values would be passed through toJson a second time.
        updateExistingDocumentAttributes(document);

        Map<String, Object> attrs = (Map<String, Object>) CommonUtils.getFromMap(result, "attrs");
        attrs.forEach((name, value) -> document.add(
                DocumentAttribute.descriptor()
                        .setName(name)
                        .setValue(GsonUtils.GSON.toJson(value))));
    }

    private Label.Descriptor createLabelDescriptor(Document document, Map<String, Object> label) {
        // The label covers the full text: for a 120-character text it spans 0 to 120. The name is
        // taken with String.valueOf, so a missing name becomes the text "null".
        return Label.descriptor()
                .setName(String.valueOf(label.get("name")))
                .setScore((Double) label.get("score"))
                .setBegin(0)
                .setEnd(document.getText().length());
    }

    /**
     * Rebuilds every attribute with its value passed through GSON. A String value abc, for
     * example, is stored as the quoted JSON text "abc".
     */
    private void updateExistingDocumentAttributes(Document document) {
        Collection<DocumentAttribute> existingAttributes = document.findAll(DocumentAttribute.class);
        // All originals are removed before any is re-added, so the document never holds an
        // original attribute beside its re-encoded copy.
        existingAttributes.forEach(document::remove);
        existingAttributes.forEach(documentAttribute ->
                document.add(DocumentAttribute.descriptor()
                        .setName(documentAttribute.getName())
                        .setValue(GsonUtils.GSON.toJson(documentAttribute.getValue()))));
    }

}
