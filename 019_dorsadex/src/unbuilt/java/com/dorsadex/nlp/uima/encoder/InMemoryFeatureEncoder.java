/*
 * Turns ClearTK features into a liblinear vector sorted by index. Each distinct feature hash gets
 * a stable integer index, kept in the mapping field across calls. Numeric features keep their
 * value; others become indicator features named from name plus value, with value 1.0. After
 * finalizeFeatureSet, features never seen before are dropped instead of indexed. Subclasses can
 * override skip and normalizeValue to filter or rescale values.
 */
package com.dorsadex.nlp.uima.encoder;

import com.google.common.collect.Maps;
import com.dorsadex.automl.fe.util.FeatureExtractorHashUtils;

import de.bwaldvogel.liblinear.FeatureNode;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.io.File;
import java.util.Map;
import java.util.Objects;

import org.cleartk.ml.Feature;
import org.cleartk.ml.encoder.features.FeaturesEncoder;

public class InMemoryFeatureEncoder implements FeaturesEncoder<FeatureNode[]> {

    private static final long serialVersionUID = 1L;

    protected boolean isFinalized = false;
    protected Long2IntOpenHashMap mapping = new Long2IntOpenHashMap();

    public static final int BIAS_INDEX = 1;

    protected boolean skip(long featureHash, double value) {
        return Double.isNaN(value);
    }

    protected double normalizeValue(long featureHash, double value) {
        return value;
    }

    @Override
    public FeatureNode[] encodeAll(Iterable<Feature> features) {
        //keys in treemap guarantee to be sorted
        Map<Integer, FeatureNode> keys = Maps.newTreeMap();

        // Every vector starts with a constant 1.0 bias node at index 1. Hash 1 is registered to
        // it, so new features start at index 2.
        keys.put(BIAS_INDEX, new FeatureNode(BIAS_INDEX, 1.0d));
        mapping.put(1L, 1);

        for (Feature feature : features) {
            String name;
            double value;
            if (feature.getValue() instanceof Number) {
                name = feature.getName();
                value = ((Number) feature.getValue()).doubleValue();
            } else {
                name = Feature.createName(feature.getName(),feature.getValue().toString());
                value = 1.0d;
            }
            final long featureHash = FeatureExtractorHashUtils.generateHash(name);
            boolean skip = skip(featureHash, value);
            int index = mapping.get(featureHash);
            if (!mapping.containsKey(featureHash) && !skip) {
                if(isFinalized) {
                    continue;
                }
                // Indices grow densely. With only the bias registered the map has size 1, so the
                // first new feature gets 2 and the next gets 3.
                index = mapping.size() + 1;
                mapping.put(featureHash, index);
            }
            // Skipped features were not indexed above and are left out of the vector; by default
            // only NaN values are skipped.
            if (skip) {
                continue;
            }
            keys.put(index, new FeatureNode(index, normalizeValue(featureHash, value)));
        }
        // TreeMap iteration returns nodes in ascending index order. If two features in one call
        // share an index, the later one's value wins.
        return keys.values().toArray(new FeatureNode[]{});
    }

    public void finalizeFeatureSet(File outputDirectory) {
        isFinalized = true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(isFinalized, mapping);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        InMemoryFeatureEncoder that = (InMemoryFeatureEncoder) obj;
        return Objects.equals(isFinalized, that.isFinalized) &&
                Objects.equals(mapping, that.mapping);
    }
}
