/*
 * Turns a feature sequence into a list of UnifiedFeature wrappers, one per feature, in iteration
 * order.
 */
package com.dorsadex.nlp.uima.api.writer.encoder;

import com.google.common.collect.Lists;
import com.dorsadex.mlbridge.ml.codec.features.FeaturesEncoder;
import com.dorsadex.nlp.uima.api.writer.UnifiedFeature;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import java.io.File;
import java.util.List;

public class UnifiedFeatureEncoder implements FeaturesEncoder<List<UnifiedFeature>> {

    private static final long serialVersionUID = 3819704804443606987L;

    @Override
    public List<UnifiedFeature> encodeAll(final Iterable<Feature> features) {
        // An empty iterable gives an empty list; nothing is deduplicated or filtered.
        final List<UnifiedFeature> unifiedFeatures = Lists.newArrayList();

        for (final Feature feature : features) {
            unifiedFeatures.add(new UnifiedFeature(feature));
        }

        return unifiedFeatures;
    }

    /**
     * Does nothing with the index file, so finalizing leaves nothing on disk.
     */
    @Override
    public void finalizeFeatureSet(final File indexFile) {

    }
}
