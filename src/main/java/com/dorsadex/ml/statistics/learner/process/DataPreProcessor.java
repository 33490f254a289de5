/*
 * One transformation step from input to output, with the model configuration passed in for
 * settings.
 */
package com.dorsadex.ml.statistics.learner.process;

import com.dorsadex.ml.statistics.learner.config.AbstractModelConfiguration;

public interface DataPreProcessor<IN, OUT> {

    OUT process(IN input, AbstractModelConfiguration configuration);
}
