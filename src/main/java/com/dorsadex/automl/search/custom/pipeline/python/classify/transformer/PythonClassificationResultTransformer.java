/*
 * Adds per-document attributes to the result map that the parent transformer builds. Each
 * DocumentAttribute value is parsed from JSON and placed under the nested path "attrs" and then
 * the attribute name. The constructor is private, so instances come only from the nested Builder.
 */
package com.dorsadex.automl.search.custom.pipeline.python.classify.transformer;

import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationResultTransformer;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;

import java.util.Map;

public class PythonClassificationResultTransformer extends ClassificationResultTransformer {

    private static final String FIELD_ATTRS = "attrs";

    @Override
    protected Map<String, Object> processDocument(ClassificationDocument document) {
        Map<String, Object> result = super.processDocument(document);
        // Values are parsed as plain Object, so with Gson's defaults a JSON object becomes a map
        // and a JSON number becomes a Double.
        document.findAll(DocumentAttribute.class)
                .forEach(attribute -> CommonUtils.setToMap(result, GsonUtils.GSON.fromJson(attribute.getValue(), Object.class), new String[]{FIELD_ATTRS, attribute.getName()}));
        return result;
    }

    private PythonClassificationResultTransformer(final Builder builder) {
        super(builder);
    }

    public static class Builder extends ClassificationResultTransformer.Builder {
        @Override
        public PythonClassificationResultTransformer build() {
            return new PythonClassificationResultTransformer(this);
        }
    }
}
