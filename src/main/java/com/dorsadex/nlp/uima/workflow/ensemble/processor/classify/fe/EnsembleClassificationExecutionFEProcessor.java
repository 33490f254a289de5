/*
 * Adjusts execution-time feature extraction for ensembles. When the document's context marks it as
 * the primary model, features are generated from the ensemble document itself instead of by the
 * configured extractors. All other documents go through the inherited extraction unchanged. The
 * nested Builder lets the inherited builder settings produce this subclass.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.fe;

import com.dorsadex.automl.fe.annotator.ExecutionClassificationFeatureExtractionProcessor;
import com.dorsadex.nlp.uima.util.FeatureConverter;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleContext;
import com.dorsadex.nlp.uima.workflow.ensemble.util.EnsembleUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EnsembleClassificationExecutionFEProcessor extends ExecutionClassificationFeatureExtractionProcessor {
    public EnsembleClassificationExecutionFEProcessor(Builder builder) {
        super(builder);
    }

    @Override
    protected List<Feature> extractFeatures(Document document,
            Map<FeatureExtractor<?>, Collection<Feature>> featuresByExtractor) {
        // Every document reaching this processor must be an EnsembleClassificationDocument; any
        // other type fails here with ClassCastException.
        final  EnsembleClassificationDocument ensembleDocument = (EnsembleClassificationDocument) document;
        final EnsembleContext context = ensembleDocument.getContext();

        // The primary-model branch ignores featuresByExtractor. Its features come from
        // EnsembleUtils and are converted from ClearTK form to SDK features. An IOException is
        // rethrown wrapped in SdkException.
        if (context.isPrimaryModel()) {
            try {
                return FeatureConverter.convertCleartkToSdkFeatures(EnsembleUtils.generateFeatures(ensembleDocument));
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }

        return super.extractFeatures(document, featuresByExtractor);
    }

    public static class Builder extends ExecutionClassificationFeatureExtractionProcessor.Builder {
        @Override
        public EnsembleClassificationExecutionFEProcessor build() {
            return new EnsembleClassificationExecutionFEProcessor(this);
        }
    }
}
