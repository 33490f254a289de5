/*
 * Subflow composer whose training step adds a single task that turns the count folder for this
 * type and context into an MNB ratio CSV inside outputDir.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public class MnbSubComposer<T extends Element> extends NbSubComposer<T> {

    public MnbSubComposer(NbLanguageModelFE.NbExtractorType type, int context,
                          FeatureExtractor<T> subExtractor) {
        super(type, context, subExtractor);
    }

    @Override
    protected void addNbTrainSubflow() {
        // The name comes from MnbSvmUtils, not NbSvmUtils, so MNB ratio files are named
        // differently from NB-SVM ones.
        String nbSvmRatioFile = outputDir + MnbSvmUtils.getModelFileName(type, context, extractorKey);
        addTask("Train MNB Model (" + prefix + "_" + type + "_" + context + ")", new TrainMnbTask.Descriptor()
                .languageModelFolder(outputDir + NbSvmUtils.getTypeFolder(type, context))
                .mnbRatioFile(nbSvmRatioFile)
                .extractorKey(extractorKey));
    }
}
