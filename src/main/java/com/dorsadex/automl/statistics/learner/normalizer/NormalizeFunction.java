/*
 * Maps each normalization choice to a Normalizer, and every call to getNormalizer builds a new
 * instance, so callers never share one.
 */
package com.dorsadex.automl.statistics.learner.normalizer;

import com.dorsadex.automl.statistics.learner.normalizer.impl.DoNothingNormalizer;
import com.dorsadex.automl.statistics.learner.normalizer.impl.SigmoidNormalizer;
import com.dorsadex.automl.statistics.learner.normalizer.impl.SoftmaxNormalizer;

/**
 * Normalization functions those can be used in normalization process.
 */
public enum NormalizeFunction {

    SIGMOID {
        @Override
        public final Normalizer getNormalizer() {
            return new SigmoidNormalizer();
        }
    },
    SOFTMAX {
        @Override
        public final Normalizer getNormalizer() {
            return new SoftmaxNormalizer();
        }
    },
    DO_NOTHING {
        @Override
        public final Normalizer getNormalizer() {
            return new DoNothingNormalizer();
        }
    };

    /**
     * Each constant overrides this as final. A fresh object per call matters for SOFTMAX, whose
     * instance keeps the sum from its last list call.
     */
    public abstract Normalizer getNormalizer();

}
