/*
 * Builds the MNB ratio CSV name from type, context and key; for example NGRAMS, 2, "tf" gives
 * "mnb-ratio-2-tf.csv", and skip-ngrams get a "skipngram." prefix.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

public class MnbSvmUtils {
    public static String getModelFileName(NbLanguageModelFE.NbExtractorType type, int context, String extractorKey) {
        if (type == NbLanguageModelFE.NbExtractorType.NGRAMS) {
            return "mnb-ratio-" + context + "-" + extractorKey + ".csv";
        } else if (type == NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS) {
            return "skipngram.mnb-ratio-" + context + "-" + extractorKey + ".csv";
        }
        // A null type matches neither branch and ends up here.
        throw new UnsupportedOperationException("Type " + type + " is not supported");
    }
}
