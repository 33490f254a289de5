/*
 * Subflow composer whose training step adds one NbSvmMultiClassTrainTask that reads the
 * type/context folder and writes the ratio file into outputDir.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

public class NbSvmMultiClassSubComposer<T extends Element> extends NbSubComposer<T>{

    public NbSvmMultiClassSubComposer(NbLanguageModelFE.NbExtractorType type, int context, FeatureExtractor<T> subExtractor) {
        super(type, context, subExtractor);
    }

    @Override
    protected void addNbTrainSubflow() {
        // The file name uses extractorKey, so it must match the key the feature extractor resolves
        // in onInit.
        String nbSvmRatioFile = outputDir + NbSvmUtils.getModelFileName(type, context, extractorKey);
        // Parameters are passed by name: inputDir, extractorKey and outputFile.
        addTask("Train NBSvm MultiClass (" + prefix + "_" + type + "_" + context + ")", NbSvmMultiClassTrainTask.class)
                .addParam("inputDir", outputDir + NbSvmUtils.getTypeFolder(type, context))
                .addParam("extractorKey", extractorKey)
                .addParam("outputFile", nbSvmRatioFile);
    }

}
