package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Extractor that wraps over the normal feature extractor and just checks if returned feature value length is greater than or equal to {@code maxLength}.
 * If condition does hold, than we just replace that value with static marker - {@code MARKER_LONG_WORD}.
 *
 */
public class LongWordFeatureExtractorWrapper<F extends Annotation> extends BaseFeatureExtractor<F> {
    public static final String MARKER_LONG_WORD = "==LongWord==";
    public static final int DEFAULT_MAX_LENGTH = 50;

    private final int maxLength;
    private final BaseFeatureExtractor<F> featureExtractor;

    public LongWordFeatureExtractorWrapper(BaseFeatureExtractor<F> featureExtractor, int maxLength) {
        // Takes the wrapped extractor's name, so the wrapper emits under the same feature name.
        super(featureExtractor.getName());
        this.featureExtractor = featureExtractor;
        this.maxLength = maxLength;
    }

    public LongWordFeatureExtractorWrapper(BaseFeatureExtractor<F> featureExtractor) {
        this(featureExtractor, DEFAULT_MAX_LENGTH);
    }

    @Override
    public String getName() {
        return featureExtractor.getName();
    }

    /**
     * Replaces values in place on the wrapped extractor's own features. The limit is inclusive:
     * with the default of 50, a 50-character value becomes the marker and a 49-character one is
     * kept.
     */
    @Override
    public Collection<Feature> extract(Document document, F focusAnnotation) throws FeatureExtractorException {
        Collection<Feature> features = featureExtractor.extract(document, focusAnnotation);
        for (Feature feature : features) {
            Object objectValue = feature.getValue();
            // Null values pass through unchanged rather than being measured.
            if (objectValue == null) {
                continue;
            }
            String stringValue = objectValue.toString();
            if (stringValue.length() >= maxLength) {
                feature.setValue(MARKER_LONG_WORD);
            }
        }
        return features;
    }
}
