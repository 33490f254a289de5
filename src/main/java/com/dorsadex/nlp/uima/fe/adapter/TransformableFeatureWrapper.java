/*
 * Carries a ClearTK TransformableFeature through the SDK feature API so that later stages can get
 * it back unchanged.
 */
package com.dorsadex.nlp.uima.fe.adapter;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import org.cleartk.ml.feature.transform.TransformableFeature;

/**
 * Feature wrapper that holds a {@link TransformableFeature}.
 */
public class TransformableFeatureWrapper extends Feature {

    private TransformableFeature transformableFeature;

    public TransformableFeatureWrapper(TransformableFeature transformableFeature) {
        // The name is copied and the SDK weight is set to 0.0; the feature's value is held only in
        // the wrapped TransformableFeature.
        super(transformableFeature.getName(), 0.0);
        this.transformableFeature = transformableFeature;
    }

    public TransformableFeature getTransformableFeature() {
        return transformableFeature;
    }
}
