/*
 * Classifies a gold/extracted pair into confusion-matrix outcomes. Each side is reduced to the
 * value or text that the evaluation type picks, and a blank counts as missing. The two are
 * compared as strings after collapsing whitespace. A mismatch returns two outcomes, so it counts
 * against both precision and recall.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.mapper;

import com.dorsadex.vds.sdk.nlp.component.statistics.StatisticsEvaluationType;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ResultType;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.StatisticsField;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Compares a gold field with an extracted one. A missing field (null or without a value) counts
 * as absent; a wrong extraction is both a false positive and a false negative.
 */
public final class FieldResultMapper {

    private FieldResultMapper() {
    }

    public static List<ResultType> getResultType(StatisticsField gold, StatisticsField extracted, StatisticsEvaluationType evaluationType) {
        String goldValue = compared(gold, evaluationType);
        String extractedValue = compared(extracted, evaluationType);
        // A gold field with a blank value and no extraction also lands here as TN.
        if (goldValue == null && extractedValue == null) {
            return Collections.singletonList(ResultType.TN);
        }
        if (goldValue == null) {
            return Collections.singletonList(ResultType.FP);
        }
        if (extractedValue == null) {
            return Collections.singletonList(ResultType.FN);
        }
        // Comparison is exact and case-sensitive: "12.50" against "12.5", or "ABC" against "abc",
        // gives FP plus FN.
        return goldValue.equals(extractedValue)
                ? Collections.singletonList(ResultType.TP)
                : Arrays.asList(ResultType.FP, ResultType.FN);
    }

    private static String compared(StatisticsField field, StatisticsEvaluationType evaluationType) {
        if (field == null) {
            return null;
        }
        String compared = evaluationType == StatisticsEvaluationType.TEXT_BASED ? field.getText() : field.getValue();
        // whitespace runs don't make values differ
        return StringUtils.isBlank(compared) ? null : StringUtils.normalizeSpace(compared);
    }
}
