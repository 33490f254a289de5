/*
 * Turns features into name/number pairs through the inherited encode, which may return several
 * pairs per feature. It then drops every pair whose name is null, so the output keeps input order
 * and can be shorter than the input.
 */
package com.dorsadex.nlp.uima.api.writer.encoder;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.features.FeaturesEncoder_ImplBase;
import org.cleartk.ml.encoder.features.NameNumber;

public class SimpleFeatureEncoder extends FeaturesEncoder_ImplBase<List<? extends NameNumber>, NameNumber> {

    private static final long serialVersionUID = 3819704804443606987L;

    @Override
    public List<NameNumber> encodeAll(Iterable<Feature> features) throws CleartkEncoderException {

        List<NameNumber> allFeatures = Lists.newArrayList();
        for (Feature feature : features) {
            // Filtering happens per feature before appending. If every pair from a feature has a
            // null name, that feature adds nothing.
            allFeatures.addAll(encode(feature).stream().filter(nn -> nn.name != null)
                    .collect(Collectors.toList()));
        }
        
        return allFeatures;
    }
}
