/*
 * Maps ClearTK features one to one onto UnifiedFeature wrappers, so encoding keeps the count and
 * order of the input.
 */
package com.dorsadex.nlp.uima.api.writer.encoder;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.features.FeaturesEncoder_ImplBase;

/**
 * Custom feature encoder implementation
 *
 */
public class UnifiedFeatureEncoder extends FeaturesEncoder_ImplBase<List<UnifiedFeature>, UnifiedFeature> {

    private static final long serialVersionUID = 3819704804443606987L;

    /**
     * Collects the single-element list from encode for each input feature. For example, three
     * input features give a list of three, and an empty iterable gives an empty list.
     */
    @Override
    public List<UnifiedFeature> encodeAll(final Iterable<Feature> cTKFeatures) throws CleartkEncoderException {
        final List<UnifiedFeature> unifiedFeatures = Lists.newArrayList();
        for (final Feature cTKFeature : cTKFeatures) {
            final List<UnifiedFeature> outputUnifiedFeatures = this.encode(cTKFeature)
                    .stream().collect(Collectors.toList());
            unifiedFeatures.addAll(outputUnifiedFeatures);
        }
        return unifiedFeatures;
    }

    @Override
    public List<UnifiedFeature> encode(final Feature cTKFeature) throws CleartkEncoderException {
        return Collections.singletonList(new UnifiedFeature(cTKFeature));
    }

    /**
     * Returning true means no feature is ever excluded from encoding.
     */
    @Override
    public boolean encodes(Feature cTKFeature) {
        return true;
    }
}
