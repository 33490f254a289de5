/*
 * Passes one field's extraction to a Python pipeline and writes the results back into the
 * document. The nested Builder configures the base processor and adds fieldInfo. addParams adds
 * that field description as the "field_info" parameter. processResult reads the returned "fields"
 * list and adds each entry to the document as a Field descriptor.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.processor;

import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.search.custom.pipeline.python.BasePipelineExecutionProcessor;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.List;
import java.util.Map;

public class PythonIeExecutionPipelineProcessor extends BasePipelineExecutionProcessor {

    private final FieldInfo fieldInfo;

    private PythonIeExecutionPipelineProcessor(Builder builder) {
        super(builder);
        fieldInfo = builder.fieldInfo;
    }

    @Override
    protected BasePythonPipelineBridge.Builder addParams(BasePythonPipelineBridge.Builder builder) {
        return builder.param("field_info", fieldInfo);
    }

    @Override
    protected void processResult(Map<String, Object> result, Document document) {
        // The result must contain a "fields" list, and entries are added as they are converted, so
        // an entry that fails to convert leaves the entries before it already in the document.
        List<Map<String, Object>> fields = (List<Map<String, Object>>) CommonUtils.getFromMap(result, "fields");
        fields.forEach(field -> {
            final Field.Descriptor fieldDescriptor = createFieldDescriptor(field);
            document.add(fieldDescriptor);
        });
    }

    public static Builder builder() {
        return new PythonIeExecutionPipelineProcessor.Builder();
    }

    /**
     * Each entry needs name, value, score, begin, end and attrs. Numbers must arrive as Double:
     * begin and end are truncated with intValue, so 12.0 becomes 12. A missing begin, end or attrs
     * throws an exception rather than being skipped.
     */
    private Field.Descriptor createFieldDescriptor(Map<String, Object> field) {
        final Field.Descriptor fieldDescriptor = Field.descriptor()
                .setName((String) field.get("name"))
                .setValue((String) field.get("value"))
                .setScore((Double) field.get("score"))
                .setBegin(((Double) field.get("begin")).intValue())
                .setEnd(((Double) field.get("end")).intValue());
        Map<String, String> attributes = (Map<String, String>) field.get("attrs");
        // Every key/value pair in attrs is copied onto the descriptor as an attribute.
        attributes.forEach(fieldDescriptor::setAttribute);
        return fieldDescriptor;
    }

    public static class Builder extends BasePipelineExecutionProcessor.Builder<PythonIeExecutionPipelineProcessor, PythonIeExecutionPipelineProcessor.Builder> {

        private FieldInfo fieldInfo;

        public Builder fieldInfo(FieldInfo fieldInfo) {
            this.fieldInfo = fieldInfo;
            return this;
        }

        @Override
        public PythonIeExecutionPipelineProcessor build() {
            return new PythonIeExecutionPipelineProcessor(this);
        }
    }
}
