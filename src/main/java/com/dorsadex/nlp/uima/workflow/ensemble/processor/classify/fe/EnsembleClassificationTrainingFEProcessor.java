/*
 * Feature extraction for training. Each document is cast to the ensemble document type, and its
 * features are generated by the ensemble utility and converted from ClearTK form to SDK features.
 * I/O failures during generation come back as an unchecked SdkException. The nested Builder
 * returns this subclass from build.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.fe;

import com.dorsadex.automl.fe.annotator.TrainingClassificationFeatureExtractionProcessor;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.util.EnsembleUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.util.List;

/**
 * Unlike the execution variant, training ignores the context and always uses ensemble-generated
 * features.
 */
public class EnsembleClassificationTrainingFEProcessor extends TrainingClassificationFeatureExtractionProcessor {

    public EnsembleClassificationTrainingFEProcessor(Builder builder) {
        super(builder);
    }

    /**
     * Documents must be EnsembleClassificationDocument, or the cast throws ClassCastException.
     */
    protected List<Feature> extractFeatures(Document document) {
        final EnsembleClassificationDocument ensembleDocument = (EnsembleClassificationDocument) document;
        try {
            return FeatureConverter.convertCleartkToSdkFeatures(EnsembleUtils.generateFeatures(ensembleDocument));
        } catch (IOException e) {
            // The IOException is wrapped so the method need not declare it, and callers see an
            // unchecked SdkException instead.
            throw new SdkException(e);
        }
    }

    public static class Builder extends TrainingClassificationFeatureExtractionProcessor.Builder {
        /**
         * build is overridden so the builder yields this subclass, with its ensemble feature
         * extraction, rather than the base processor.
         */
        @Override
        public EnsembleClassificationTrainingFEProcessor build() {
            return new EnsembleClassificationTrainingFEProcessor(this);
        }
    }
}
