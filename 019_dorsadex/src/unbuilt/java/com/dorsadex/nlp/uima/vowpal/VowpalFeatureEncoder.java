/*
 * Turns ClearTK features into escaped name/number pairs for Vowpal Wabbit lines. A numeric value
 * keeps its number, and any other value is folded into the name with weight 1.0.
 */
package com.dorsadex.nlp.uima.vowpal;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.CleartkEncoderException;
import org.cleartk.ml.encoder.features.FeaturesEncoder;
import org.cleartk.ml.encoder.features.NameNumber;

public class VowpalFeatureEncoder implements FeaturesEncoder<List<NameNumber>> {
    @Override
    public List<NameNumber> encodeAll(Iterable<Feature> features) throws CleartkEncoderException {
        List<NameNumber> encoded = new ArrayList();

        for(Feature f: features) {
            String n = f.getName();
            Object v = f.getValue();
            if (v instanceof Number) {
                encoded.add(new NameNumber(VowpalUtils.escape(n), (Number)v));
            } else {
                // Name and value are joined by an underscore: for example, name "pos" with value
                // "NN" becomes "pos_NN". If one part is null the underscore is dropped, and if
                // both are null the name is empty.
                StringBuffer sb = new StringBuffer();
                if (n != null) {
                    sb.append(n);
                }

                if (v != null) {
                    if (n != null) {
                        sb.append("_");
                    }

                    sb.append(v.toString());
                }

                encoded.add(new NameNumber(VowpalUtils.escape(sb.toString()), Double.valueOf(1.0D)));
            }
        }

        return encoded;
    }

    /**
     * Does nothing, since this encoder keeps no feature dictionary to save.
     */
    public void finalizeFeatureSet(File modelDirectory) throws IOException {
    }
}
