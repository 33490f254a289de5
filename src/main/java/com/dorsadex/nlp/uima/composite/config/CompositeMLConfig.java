package com.dorsadex.nlp.uima.composite.config;

import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;

/**
 * Config of a composite classifier: the features are written and converted as for liblinear, and
 * the training arguments name the classifiers among which the best algorithm search picks one.
 */
public class CompositeMLConfig extends LibLinearMLConfig {
}
