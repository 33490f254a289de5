/*
 * Finds the class that actually performs extraction behind an SDK FeatureExtractor.
 * getFeatureExtractorClass unwraps a FeatureExtractorAdapter and hands its inner extractor to
 * unwrapContextExtractor, which peels nested ContextFE layers; any other extractor reports its own
 * class.
 */
package com.dorsadex.vds.nlp.fe.util;

import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.context.ContextFE;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

public class FeatureExtractorUtil {

    private FeatureExtractorUtil() {
        // NOP
    }

    public static Class getFeatureExtractorClass(FeatureExtractor featureExtractor) {
        if (featureExtractor instanceof FeatureExtractorAdapter) {
            com.dorsadex.vds.nlp.fe.FeatureExtractor unwrapped =
                    unwrapContextExtractor(((FeatureExtractorAdapter) featureExtractor).getFeatureExtractor());
            return unwrapped.getClass();
        }
        return featureExtractor.getClass();
    }

    private static com.dorsadex.vds.nlp.fe.FeatureExtractor unwrapContextExtractor(
            com.dorsadex.vds.nlp.fe.FeatureExtractor extractor) {

        com.dorsadex.vds.nlp.fe.FeatureExtractor result = extractor;

        // Each ContextFE wraps another extractor, so nested contexts are peeled until the
        // innermost non-context extractor is reached.
        while (result instanceof ContextFE) {
            BaseFeatureExtractor inner = ((ContextFE) result).getExtractor();
            result = inner;
        }
        return result;
    }
}
