/*
 * Divides the value of the feature one step before the focus by the matching focus feature value,
 * at each position where the two lists line up. Both lists come from fresh Preceding(1) and Focus
 * contexts built on every call, using the same scope, extractor and scoping annotation. Quotients
 * are rounded half-up to maxFractionDigits, which defaults to 2.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class Quotient extends BaseContext {
    private final int maxFractionDigits;

    public Quotient() {
        this(2);
    }

    public Quotient(int maxFractionDigits) {
        super(ShortContextName.QUOTIENT);
        this.maxFractionDigits = maxFractionDigits;
    }

    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> scope, BaseFeatureExtractor<SEARCH_T> extractor, Annotation scopingAnnotation) throws FeatureExtractorException {
        String base = extractor.getName();

        List<Feature> precedingFeatures = new Preceding(1).extract(document, focusAnnotation, scope, extractor, scopingAnnotation);
        List<Feature> focusFeatures = new Focus().extract(document, focusAnnotation, scope, extractor, scopingAnnotation);


        // Features are paired by index, so when the counts differ no pairing is attempted and
        // nothing is emitted.
        if (precedingFeatures.size() != focusFeatures.size()) {
            return Collections.emptyList();
        }

        List<Feature> quotientFeatures = new ArrayList<>();
        for (int i = 0; i < focusFeatures.size(); i++) {
            Feature preceding = precedingFeatures.get(i);
            Feature focus = focusFeatures.get(i);

            double left = convertFeatureValue(preceding.getValue());
            double right = convertFeatureValue(focus.getValue());
            String quotient;

            // A zero divisor emits the numeric value 0.0 instead of a quotient string, which keeps
            // BigDecimal from throwing ArithmeticException.
            if (right == 0) {
                quotientFeatures.add(new Feature(Feature.createName(getName(), base), right));

            }
            else {
                // For example, left 1 and right 3 with two fraction digits give the string 0.33.
                quotient = BigDecimal.valueOf(left).divide(BigDecimal.valueOf(right), maxFractionDigits, RoundingMode.HALF_UP).toString();
                quotientFeatures.add(new Feature(Feature.createName(getName(), base), quotient));
            }

        }
        return quotientFeatures;
    }

    protected double convertFeatureValue(Object value) {
        double convertedValue = 0.0;

        // Non-numeric values, including null, count as 0.0, so a non-number on the focus side
        // takes the zero branch.
        if (value instanceof Number) {
            convertedValue = ((Number) value).doubleValue();
        }

        return convertedValue;
    }
}
