/*
 * Encodes features with no renaming and no feature-set file: each Feature becomes one
 * UnifiedFeature, or one name/value UnifiedEncodedFeature, in input order.
 */
package com.dorsadex.nlp.uima.api.writer.encoder;

import com.google.common.collect.Lists;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.UnifiedEncodedFeature;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

public class UnifiedFeatureEncoder implements FeaturesEncoder<List<UnifiedFeature>> {
    private static final long serialVersionUID = 3819704804443606987L;

    @Override
    public List<UnifiedFeature> encodeAll(Iterable<Feature> features) {
        List<UnifiedFeature> res = Lists.newArrayList();
        for (Feature f : features) {
            res.add(new UnifiedFeature(f));
        }
        return res;
    }

    @Override
    public List<UnifiedEncodedFeature> encodeUnifiedAll(Iterable<Feature> features) {

        // The iterator is copied into a list first so that the Iterable can be streamed; the
        // result has the same size and order as the input.
        return Lists.newArrayList(features.iterator()).stream()
                .map(feature -> new UnifiedEncodedFeature(feature.getName(), feature.getValue()))
                .collect(Collectors.toList());
    }

    @Override
    public void finalizeFeatureSet(File featureSetLoc) {
    }

    @Override
    public String encodeFeatureName(String s) {
        // Identity mapping, so encoded names are exactly the feature names.
        return s;
    }
}
