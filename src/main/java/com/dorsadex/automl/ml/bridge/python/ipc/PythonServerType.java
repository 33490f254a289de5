/*
 * Holds the server type names that bridge configurations set, such as the features-extractor and
 * image bridges; the class is not instantiable.
 */
package com.dorsadex.automl.ml.bridge.python.ipc;

/**
 * Types of bridge server
 */
public final class PythonServerType {

    public static final String GENERIC = "generic";
    public static final String FEATURES_EXTRACTOR = "features_extractor";
    public static final String PIPELINE = "pipeline";
    public static final String IMAGE = "image";

    private PythonServerType() {
    }

}
