/*
 * Feature subtype adding no behaviour; it passes name and value to Feature.
 */
package com.dorsadex.vds.sdk.api.nlp.fe;

public class UnifiedEncodedFeature extends Feature {

    public UnifiedEncodedFeature(String name, double value) {
        super(name, value);
    }
}
