/*
 * Converts between UIMA ExtractionTagAnnotation tags and Field or FieldDTO objects, carrying the
 * field value in the "data-value" attribute. It also picks the highest-scoring field.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.nlp.uima.model.FieldDTO;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.uima.jcas.JCas;

public class FieldUtils {

    private FieldUtils() {}

    public static List<FieldDTO> convertToFields(Collection<ExtractionTagAnnotation> tags) {
        return tags.stream().map(FieldUtils::convertToField).collect(Collectors.toList());
    }

    /**
     * BigDecimal.valueOf uses the double's shortest decimal string, so a score of 0.1 becomes 0.1
     * and not its long binary expansion.
     */
    public static FieldDTO convertToField(ExtractionTagAnnotation tag) {
        FieldDTO field = new FieldDTO();
        field.setName(tag.getName());
        field.setScore(BigDecimal.valueOf(tag.getScore()));
        field.setBegin(tag.getBegin());
        field.setEnd(tag.getEnd());
        field.setAttributes(TagUtils.getAttributes(tag));
        // An explicit data-value attribute wins over the annotated span's text, which lets a tag
        // carry a normalized value.
        String value = TagUtils.getAttributeValue(tag, "data-value");
        if (value == null) {
            value = tag.getCoveredText();
        }
        field.setValue(value);
        return field;
    }

    public static List<ExtractionTagAnnotation> convertToTags(Collection<Field> fields, JCas jCas) {
        return fields.stream().map(field -> convertToTag(field, jCas)).collect(Collectors.toList());
    }

    /**
     * Expects a non-null attribute map and score on the field; the tag spans the field's begin and
     * end in the given CAS.
     */
    public static ExtractionTagAnnotation convertToTag(Field field, JCas jCas) {
        ExtractionTagAnnotation tag = new ExtractionTagAnnotation(jCas, field.getBegin(), field.getEnd());
        tag.setName(field.getName());
        tag.setScore(field.getScore().doubleValue());
        // The passed field's attribute map is modified: its value is stored as data-value unless
        // one is already there, so convertToField returns the same value.
        if (field.getAttributes().get("data-value") == null && field.getValue() != null){
            field.getAttributes().put("data-value", field.getValue());
        }

        if (MapUtils.isNotEmpty(field.getAttributes())){
            TagUtils.insertAttributes(jCas, tag, field.getAttributes());
        }
        // Indexing adds the tag to the CAS indexes, which is what lets later index lookups find
        // it.
        tag.addToIndexes();
        return tag;
    }

    /**
     * Compares by getScore, so an empty collection returns null.
     */
    public static Field findMaxScoreField(Collection<? extends Field> fields) {
        Optional<? extends Field> maxScoreField = fields.stream().max(Comparator.comparing(Field::getScore));
        return maxScoreField.orElse(null);
    }

}
