/*
 * Wraps each ClearTK Feature in one UnifiedFeature and leaves it unchanged otherwise, so a list of
 * n features encodes to n UnifiedFeatures in the same order. encodeAll calls encode once per
 * feature and appends the result. encodes returns true for every feature.
 */
package com.dorsadex.nlp.uima.api.writer.encoder;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.features.FeaturesEncoder_ImplBase;

public class UnifiedFeatureEncoder extends FeaturesEncoder_ImplBase<List<UnifiedFeature>, UnifiedFeature> {

    private static final long serialVersionUID = 3819704804443606987L;

    @Override
    public List<UnifiedFeature> encodeAll(Iterable<Feature> features) {

        List<UnifiedFeature> allFeatures = Lists.newArrayList();
        for (Feature feature : features) {
            allFeatures.addAll(new ArrayList<>(encode(feature)));
        }
        
        return allFeatures;
    }
    
    @Override
    public List<UnifiedFeature> encode(Feature feature) {
        // The result is an immutable one-element list, and encodeAll copies it into an ArrayList
        // before appending.
        return Collections.singletonList(new UnifiedFeature(feature));
    }
    
    public boolean encodes(Feature feature) {
        return true;
    }
}
