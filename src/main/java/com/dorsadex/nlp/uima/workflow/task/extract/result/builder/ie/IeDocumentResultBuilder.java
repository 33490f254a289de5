/*
 * Result builder for information-extraction documents. After the shared post-processor runs, every
 * Field gets a non-null data-value attribute, and scores are then mapped to estimated accuracy
 * from the models folder.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.builder.ie;

import com.dorsadex.nlp.uima.annotator.accuracy.MapScoreToEstimatedAccuracyIeProcessor;
import com.dorsadex.nlp.uima.workflow.task.extract.result.builder.DocumentResultBuilder;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class IeDocumentResultBuilder extends DocumentResultBuilder<Document> {

    public IeDocumentResultBuilder(AutoMLTransformer finalResultTransformer, List<Processor> postProcessors, Path modelsFolder) {
        super(finalResultTransformer, postProcessors, modelsFolder);
    }

    @Override
    protected void applyPostProcessors(Document annotatedDocument) {
        documentPostProcessor.process(annotatedDocument);

        Collection<Field> fields = annotatedDocument.findAll(Field.class);
        // Runs after the shared post-processor so it sees the final field values. For each field
        // it takes the first non-blank of the value, the existing data-value and the text; for
        // example, a blank value, a data-value of "12.50" and a text of "12.5" give "12.50".
        fields.forEach(field -> {
            // An existing "data-value" attribute must be a String or null, or reading it throws
            // ClassCastException.
            String value = Stream.of(
                    field.getValue(),
                    field.getAttributes().get("data-value"),
                    field.getText()
            ).filter(StringUtils::isNoneBlank).findFirst().orElse("");
            // The put always writes, storing "" when all three are blank, so later readers of
            // data-value never find the key missing.
            field.getAttributes().put("data-value", value);
        });
    }

    @Override
    protected void calculateEstimatedAccuracy(Document annotatedDocument) {
        MapScoreToEstimatedAccuracyIeProcessor estimatedAccuracyIeProcessor = new MapScoreToEstimatedAccuracyIeProcessor(this.modelsFolder);
        estimatedAccuracyIeProcessor.process(annotatedDocument);
    }
}
