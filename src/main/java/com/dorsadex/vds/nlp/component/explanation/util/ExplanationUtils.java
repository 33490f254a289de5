/*
 * Gathers shared constants for explanation results: Gson type tokens for generic collections of
 * feature statistics and result info, attribute names, and a builder for per-extractor attribute
 * names.
 */
package com.dorsadex.vds.nlp.component.explanation.util;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.vds.nlp.component.explanation.ExplanationResultsInfo;
import com.dorsadex.vds.nlp.component.explanation.statistics.ClassificationFeatureStatistics;
import com.dorsadex.vds.nlp.component.explanation.statistics.IeFeatureStatistics;

import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ExplanationUtils {
    private ExplanationUtils() {
    }

    /**
     * The anonymous TypeToken subclass keeps the generic arguments that erasure would otherwise
     * drop, so Gson can rebuild the full generic type.
     */
    public static final Type TYPE_CLASSIFICATION_FEATURE_STATISTICS = new TypeToken<Map<String, List<ClassificationFeatureStatistics>>>() {
    }.getType();

    public static final Type TYPE_IE_FEATURE_STATISTICS = new TypeToken<List<IeFeatureStatistics>>() {
    }.getType();

    public static final Type TYPE_EXPLANATION_RESULT_INFO = new TypeToken<List<ExplanationResultsInfo>>() {
    }.getType();

    public static final String LIBLINEAR_FEATURE_IMPORTANCE_ATTRIBUTE = "liblinear-feature-importance";
    public static final String LIME_EXPLANATION_ATTRIBUTE = "lime-explanation";
    public static final String ATTRIBUTE_FIELD_DELIMITER = "_";

    public static String getIeAttributeName(final String id, final String extractorName) {
        // Concatenates id, the underscore and extractorName, so id 7 with extractor crf gives
        // 7_crf; a null part becomes empty.
        return StringUtils.join(new String[]{id, ATTRIBUTE_FIELD_DELIMITER, extractorName});
    }
}
