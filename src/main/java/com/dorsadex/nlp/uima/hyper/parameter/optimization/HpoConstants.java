/*
 * Holds the key of the HPO id constant, its fallback value and a configuration file name.
 */
package com.dorsadex.nlp.uima.hyper.parameter.optimization;

public final class HpoConstants {

    public static final String PARAM_HPO_ID = "hpoId";

    public static final String DEFAULT_HPO_ID = "default";

    public static final String BEST_EXPERIMENT_CONFIG_FILE = "best-experiment.config";

    private HpoConstants() {
    }
}
