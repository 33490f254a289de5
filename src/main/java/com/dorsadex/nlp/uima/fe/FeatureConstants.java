/*
 * Holds delimiter strings for building feature names; the private constructor blocks
 * instantiation.
 */
package com.dorsadex.nlp.uima.fe;

public class FeatureConstants {

    public static final String FEATURE_NAME_EQUALS_DELIMITER = "=";
    public static final String FEATURE_NAME_UNDERSCORE_DELIMITER = "_";

    private FeatureConstants() {
    }

}
