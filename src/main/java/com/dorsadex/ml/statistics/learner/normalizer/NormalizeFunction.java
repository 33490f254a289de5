/*
 * Names the available normalizers. Each constant builds a new Normalizer on every getNormalizer
 * call, so two callers never share one instance.
 */
package com.dorsadex.ml.statistics.learner.normalizer;

import com.dorsadex.ml.statistics.learner.normalizer.impl.DoNothingNormalizer;
import com.dorsadex.ml.statistics.learner.normalizer.impl.SigmoidNormalizer;
import com.dorsadex.ml.statistics.learner.normalizer.impl.SoftmaxNormalizer;

public enum NormalizeFunction {

    SIGMOID {
        @Override
        public Normalizer getNormalizer() {
            return new SigmoidNormalizer();
        }
    }, SOFTMAX {
        @Override
        public Normalizer getNormalizer() {
            // A new instance each time matters here, because the softmax normalizer keeps the sum
            // from its last list call in a field.
            return new SoftmaxNormalizer();
        }
    }, DO_NOTHING {
        @Override
        public Normalizer getNormalizer() {
            return new DoNothingNormalizer();
        }
    };

    public abstract Normalizer getNormalizer();
}
