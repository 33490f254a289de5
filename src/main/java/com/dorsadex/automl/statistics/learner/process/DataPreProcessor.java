package com.dorsadex.automl.statistics.learner.process;

import com.dorsadex.automl.statistics.learner.config.AbstractModelConfiguration;

/**
 * Data Preprocessing Abstraction.
 *
 */
public interface DataPreProcessor<I, O> {

    /**
     * Processes provided data and returns preprocessed result.
     *
     * @param input data to be processed
     * @param configuration configures processing according its value
     * @return preprocessed data
     */
    O process(I input, AbstractModelConfiguration configuration);

}
