package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Computes covered text length for the annotation - End - Begin
 * Does not trim empty spaces
 *
 * @param <FOCUS_T> Type of single Focus Element
 */
@Deprecated
public class CoveredTextLengthFEDeprecated<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private static final String FEATURE_NAME = "Length";

    public CoveredTextLengthFEDeprecated() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T focus) throws FeatureExtractorException {
        // The feature name includes the annotation's simple class name, so each focus type gets
        // its own length feature.
        String name = Feature.createName(FEATURE_NAME, focus.getClass().getSimpleName());
        // The value is End minus Begin. For example, begin 10 and end 15 give 5. Surrounding
        // spaces are counted, and an empty annotation gives 0.
        return Collections.singletonList(new Feature(name, focus.getEnd() - focus.getBegin()));
    }
}
