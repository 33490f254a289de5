/*
 * Plugs NB-SVM training into the naive Bayes subflow by adding one TrainNbSvmTask that reads the
 * folder for this extractor type and context and writes its ratio CSV into outputDir.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public class NbSvmSubComposer<T extends Element> extends NbSubComposer<T> {

    public NbSvmSubComposer(NbLanguageModelFE.NbExtractorType type, int context, FeatureExtractor<T> subExtractor) {
        super(type, context, subExtractor);
    }

    @Override
    protected void addNbTrainSubflow() {
        // outputDir is joined to the file name directly, with no separator added.
        String nbSvmRatioFile = outputDir + NbSvmUtils.getModelFileName(type, context, extractorKey);

        addTask("Train NBSvm (" + prefix + "_" + type + "_" + context + ")",
                new TrainNbSvmTask.Descriptor()
                        .inputDir(NbSvmUtils.getTypeFolder(type, context))
                        .outputFile(nbSvmRatioFile)
        );
    }

}
