/*
 * Turns a processed Document into a JSON string. convertToResult walks every Field of the document
 * and turns each one into an ExtractionTag, which is added to the metadata and tag lists while its
 * score joins a running sum. The average of those scores becomes the final score. getExplanation
 * then parses two kinds of per-field explanation from the document's attributes. process attaches
 * a fresh ResultMetaInfo and serializes the result with IeModelResultUtils.toJson.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.util.FieldUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.ExtractionTag;
import com.dorsadex.vds.nlp.component.IeModelResult;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;
import com.dorsadex.vds.nlp.component.explanation.util.ExplanationUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.util.IeModelResultUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Builds final result for Extraction agent.
 * Aggregates all fields of the document and formats them into results.
 */
public class FinalResultsProcessor implements AutoMLTransformer<Document> {

    /**
     * Converts {@link Document} with extracted {@link Field} into {@link IeModelResult}
     *
     * @param document
     * @return
     */
    @Override
    public String process(Document document) {
        // The result is fully built, including scores and explanations, before the metadata is
        // attached and serialized.
        IeModelResult result = convertToResult(document);
        ResultMetaInfo metaInfo = getResultMetaInfo();
        result.setMetaInfo(metaInfo);
        return IeModelResultUtils.toJson(result);
    }

    /**
     * Converts extracted document into {@link IeModelResult}
     *
     * @param document with extracted {@link Field}
     */
    private IeModelResult convertToResult(Document document) {
        IeModelResult result = new IeModelResult();
        String taggedText = document.getContent();
        result.setTaggedText(taggedText);

        // The fields are snapshotted once, so the loop, the tag counter and both explanation
        // lookups all see the same fields.
        List<Field> mlFields = new ArrayList<>(document.findAll(Field.class));
        mlFields.forEach(mlField -> {
            ExtractionTag extractionTag = convertFieldToExtractionTag(mlField);
            result.getMetadata().add(extractionTag);
            result.getTags().add(extractionTag);
            // Each field must carry a score, because a null score fails on doubleValue here.
            result.setSumScore(result.getSumScore() + mlField.getScore().doubleValue());
            result.getGroup().add(extractionTag.getTag());
        });
        // The counter must be set before getFinalScore, which divides by it.
        result.setTagsCounter(mlFields.size());
        // For example, two fields scored 0.8 and 0.6 give sumScore 1.4, tagsCounter 2 and
        // finalScore 0.7.
        result.setFinalScore(getFinalScore(result));

        // Both explanation kinds come from document attributes whose names are derived from each
        // field's name, parsed into the given Gson type.
        result.setLiblinearFeatureImportance(getExplanation(document, mlFields, "liblinear-feature-importance",
                ExplanationUtils.TYPE_IE_FEATURE_STATISTICS));
        result.setLimeExplanation(getExplanation(document, mlFields, "lime-explanation",
                ExplanationUtils.TYPE_EXPLANATION_RESULT_INFO));
        return result;
    }

    /**
     * Collects a map from attribute name to value from the document, then looks up one attribute
     * per field under the name built by ExplanationUtils.getIeAttributeName. Fields with no
     * matching attribute are skipped, so the returned map may be empty or smaller than the field
     * list.
     */
    private <R> Map<String, R> getExplanation(Document document, List<Field> fields, String attribute, Type type) {
        Map<String, R> explanationResult = new HashMap<>();
        // Collectors.toMap throws IllegalStateException if two DocumentAttributes share a name.
        Map<String, String> documentAttributes = (Map) document
                .findAll(DocumentAttribute.class)
                .stream()
                .collect(Collectors.toMap(DocumentAttribute::getName, DocumentAttribute::getValue));
        // it's supposed that these attrs are in key/value format
        for (Field field : fields) {
            String attributeName = ExplanationUtils.getIeAttributeName(attribute, field.getName());
            String jsonExplanation = documentAttributes.get(attributeName);
            if (jsonExplanation != null) {
                // R is unchecked; the JSON is parsed into whatever Type the caller passes, so the
                // caller's type and the attribute's JSON shape must agree.
                explanationResult.put(attributeName, GsonUtils.GSON.<R>fromJson(jsonExplanation, type));
            }
        }
        return explanationResult;
    }

    /**
     * Generates metadata for result
     */
    ResultMetaInfo getResultMetaInfo() {
        // The metadata holds only an empty ModelMetaInfo; nothing is taken from the document.
        ResultMetaInfo metaInfo = new ResultMetaInfo();
        metaInfo.setModel(new ModelMetaInfo());
        return metaInfo;
    }

    /**
     * Calculates final score as average value of ml.score of all fields
     *
     * @param result
     * @return average value
     */
    private double getFinalScore(IeModelResult result) {
        // The zero check returns 0 for a document without fields, instead of the NaN that 0.0 / 0
        // would give.
        return result.getTagsCounter() == 0 ?
                0 : result.getSumScore() / result.getTagsCounter();
    }

    /**
     * Converts ML.Field to ExtractionTag
     *
     * @param field ML field with extracted data
     * @return result output object
     */
    private ExtractionTag convertFieldToExtractionTag(Field field) {
        // Both attributes are optional; when absent they stay null, and the matching builder
        // setters below are skipped.
        String tabNumber = getAttributeValue(field, "tabnumber");
        String estimatedAccuracy = getAttributeValue(field, "estimated-accuracy");
        // The tag name comes from the SDK FieldUtils and the field type from the local FieldUtils;
        // the text is the "data-value" attribute, which may be null.
        ExtractionTag.Builder builder = new ExtractionTag.Builder()
                .begin(field.getBegin())
                .end(field.getEnd())
                .tag(com.dorsadex.vds.sdk.nlp.component.util.FieldUtils.resolveFieldName(field))
                .fieldType(FieldUtils.getFieldTypeByField(field))
                .score(field.getScore().doubleValue())
                .text(getAttributeValue(field, "data-value"));
        if (tabNumber != null) {
            builder.tabnumber(tabNumber);
        }
        if (estimatedAccuracy != null) {
            // A value that is not a number makes Double.parseDouble throw NumberFormatException.
            builder.estimatedAccuracy(Double.parseDouble(estimatedAccuracy));
        }
        return builder.build();
    }

    private static String getAttributeValue(Field field, String attributeName) {
        // A null default makes this behave like get: it returns null when the attribute is absent.
        return field.getAttributes().getOrDefault(attributeName, null);
    }
}
