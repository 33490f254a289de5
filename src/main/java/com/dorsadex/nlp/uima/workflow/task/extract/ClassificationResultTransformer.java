/*
 * Turns a classified document into a JSON string. It takes the highest-scoring label as the
 * category, with its score and estimated accuracy, and adds every label's score when built as an
 * ensemble sub-model. It copies the liblinear feature-importance and LIME explanation attributes
 * as parsed objects and adds an empty model meta info entry. process serialises what
 * processDocument builds, and Builder sets the sub-model flag.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.document.elements.AutoMLLabel;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;
import com.dorsadex.vds.nlp.component.explanation.ExplanationResultsInfo;
import com.dorsadex.vds.nlp.component.explanation.util.ExplanationUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class ClassificationResultTransformer implements AutoMLTransformer<ClassificationDocument> {

    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_SCORE = "score";
    private static final String FIELD_SCORES = "scores";
    private static final String FIELD_ESTIMATED_ACCURACY = "estimatedAccuracy";
    private static final String FIELD_META_INF = "metaInfo";

    /**
     * Set only from the Builder; it decides whether the per-label "scores" map is added.
     */
    private boolean isEnsembleSubModel;

    protected ClassificationResultTransformer(Builder builder) {
        this.isEnsembleSubModel = builder.isEnsembleSubModel;
    }

    @Override
    public String process(ClassificationDocument document) {
        Map<String, Object> result = processDocument(document);
        return GsonUtils.GSON.toJson(result);
    }

    protected Map<String, Object> processDocument(ClassificationDocument document) {
        Map<String, Object> result = new HashMap<>();

        // Picks the label with the highest score. For example, labels A=0.2 and B=0.7 give B. When
        // scores tie, Stream.max keeps the first label encountered.
        Label label = document.findLabels().stream()
                .max(Comparator.comparing(Label::getScore))
                .orElse(null);

        // With no labels, the category, score and accuracy fields are left out, but explanations
        // and metaInfo are still added.
        if (label != null) {
            result.put(FIELD_CATEGORY, label.getName());
            result.put(FIELD_SCORE, label.getScore().doubleValue());
            // The chosen label must be an AutoMLLabel, or this cast throws ClassCastException.
            result.put(FIELD_ESTIMATED_ACCURACY, ((AutoMLLabel) label).getEstimatedAccuracy());

            if (isEnsembleSubModel) {
                // The scores keep their original Label score values rather than doubles.
                // Collectors.toMap throws IllegalStateException if two labels share a name.
                result.put(FIELD_SCORES, document.findLabels().stream().collect(Collectors.toMap(Label::getName, Label::getScore)));
            }
        }

        // The attribute values hold JSON. Parsing them into typed objects makes them serialise as
        // nested objects rather than as quoted strings.
        getDocumentAttribute(document, "liblinear-feature-importance")
                .ifPresent(attribute -> result.put("liblinear-feature-importance",
                        GsonUtils.GSON.fromJson(attribute.getValue(), ExplanationUtils.TYPE_CLASSIFICATION_FEATURE_STATISTICS)));
        getDocumentAttribute(document, "lime-explanation")
                .ifPresent(attribute -> result.put("lime-explanation",
                        GsonUtils.GSON.fromJson(attribute.getValue(), ExplanationResultsInfo.class)));

        // Every result carries a metaInfo entry, here holding only an empty ModelMetaInfo.
        ResultMetaInfo metaInfo = new ResultMetaInfo();
        metaInfo.setModel(new ModelMetaInfo());
        result.put(FIELD_META_INF, metaInfo);

        return result;
    }

    /**
     * Returns the first DocumentAttribute with exactly the given name, or empty when none matches.
     */
    private Optional<DocumentAttribute> getDocumentAttribute(ClassificationDocument document, String name) {
        return document.findAll(DocumentAttribute.class).stream()
                .filter(attribute -> attribute.getName().equals(name))
                .findFirst();
    }

    public static class Builder {
        private boolean isEnsembleSubModel = false;

        /**
         * The Boolean is unboxed, so passing null throws NullPointerException.
         */
        public Builder isSubModel(Boolean value) {
            this.isEnsembleSubModel = value;
            return this;
        }

        public ClassificationResultTransformer build() {
            return new ClassificationResultTransformer(this);
        }
    }
}
