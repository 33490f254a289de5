/*
 * Maps an extractor type and context size to a data folder name and a ratio model file name; only
 * NGRAMS and SKIP_NGRAMS are handled, and any other type throws UnsupportedOperationException.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

public class NbSvmUtils {

    public static String getTypeFolder(NbLanguageModelFE.NbExtractorType type, int context) {
        if (type == NbLanguageModelFE.NbExtractorType.NGRAMS) {
            // The trailing slash lets callers append a class name directly, as TrainNbSvmTask does
            // with its inputDir.
            return "ngrams-" + context + "/";
        }
        if(type == NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS) {
            return "skipNgrams-" + context + "/";
        }
        throw new UnsupportedOperationException("Type " + type + " is not supported");
    }

    public static String getModelFileName(NbLanguageModelFE.NbExtractorType type, int context, String extractorKey) {
        if (type == NbLanguageModelFE.NbExtractorType.NGRAMS) {
            // For example, NGRAMS with context 2 and key "k" gives "nbsvm-ratio-2-k.csv".
            return "nbsvm-ratio-" + context + "-" + extractorKey + ".csv";
        }
        if (type == NbLanguageModelFE.NbExtractorType.SKIP_NGRAMS) {
            return "skipngram.nbsvm-ratio-" + context + "-" + extractorKey + ".csv";
        }
        throw new UnsupportedOperationException("Type " + type + " is not supported");
    }

}
