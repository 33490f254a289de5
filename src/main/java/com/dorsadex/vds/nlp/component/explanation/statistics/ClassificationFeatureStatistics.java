/*
 * Feature statistics for classification, printed as a four-column row of feature name, extractor
 * id, outcome and rounded weight.
 */
package com.dorsadex.vds.nlp.component.explanation.statistics;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

public class ClassificationFeatureStatistics extends BaseFeatureStatistics {

    public ClassificationFeatureStatistics(ClassificationBuilder builder) {
        super(builder);
    }

    @Override
    public List<String> getPrintRecord() {
        // Weight is unboxed here, so it must be set; half-up rounding to five decimals turns
        // 0.1234567 into 0.12346.
        BigDecimal bd = BigDecimal.valueOf(weight).setScale(5, RoundingMode.HALF_UP);
        return Arrays.asList(featureName, featureExtractorId, outcome, bd.toString());
    }

    public static class ClassificationBuilder extends Builder<ClassificationBuilder> {
        public ClassificationFeatureStatistics build() {
            return new ClassificationFeatureStatistics(this);
        }
    }
}
