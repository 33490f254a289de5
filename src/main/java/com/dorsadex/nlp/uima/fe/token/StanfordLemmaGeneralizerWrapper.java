/*
 * Wraps another extractor, keeps its name, and rewrites the values of the features it returns so
 * that plain numbers, English month names and English weekday names become coarse class labels.
 * The wrapped extractor's features are changed in place, and the same collection is returned.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class StanfordLemmaGeneralizerWrapper<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private final BaseFeatureExtractor<FOCUS_T> featureExtractor;

    public StanfordLemmaGeneralizerWrapper(BaseFeatureExtractor<FOCUS_T> featureExtractor) {
        super(featureExtractor.getName());
        this.featureExtractor = featureExtractor;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        Collection<Feature> features = featureExtractor.extract(document, focusAnnotation);
        for (Feature feature : features) {
            // The value is read once, so every pattern below tests the original value even after
            // an earlier branch has called setValue.
            final Object featureValue = feature.getValue();
            if (featureValue != null) {
                // matches needs the whole string to fit: "1,234.5" becomes NumberTypeFloat, "1234"
                // and "1,234" become NumberTypeInteger, and "1.234,5" or "-3" are left as they
                // are.
                if (featureValue.toString().matches("^[0-9]+(,[0-9]{3})*\\.[0-9]+$")) {
                    feature.setValue("NumberTypeFloat");
                }
                if (featureValue.toString().matches("^[0-9]+(,[0-9]{3})*$")) {
                    feature.setValue("NumberTypeInteger");
                }
                // The match is case-sensitive and covers the whole value, so "March" is replaced
                // but "march" or "Mar" is not.
                if (featureValue.toString().matches("January|February|March|April|May|June|July|August|September|October|November|December")) {
                    feature.setValue("StringTypeMonth");
                }
                if (featureValue.toString().matches("Monday|Tuesday|Wednesday|Thursday|Friday|Saturday|Sunday")) {
                    feature.setValue("StringTypeDayOfWeek");
                }
            }
        }
        return features;
    }
}
