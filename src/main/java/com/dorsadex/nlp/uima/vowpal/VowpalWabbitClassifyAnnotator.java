/*
 * UIMA annotator that scores Vowpal Wabbit feature lines with a VowpalStringOutcomeClassifier and
 * records the results in the CAS. For each line, createOutcomes adds a ModelResult holding every
 * class with its score over the token's span. It also adds a GoldOutcome over the same span,
 * carrying the label written in the line itself. The classifier is loaded from a training
 * directory through VowpalStringOutcomeClassifierBuilder, and the nested Builder passes the
 * annotator class to the base builder.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.api.annotator.BaseClassifyAnnotator;
import com.dorsadex.nlp.uima.types.GoldOutcome;
import com.dorsadex.nlp.uima.types.ModelResult;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.FSCollectionFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import com.dorsadex.mlbridge.ml.Classifier;

public class VowpalWabbitClassifyAnnotator extends BaseClassifyAnnotator {
    @Override
    protected void createOutcomes(JCas jCas, String labeledFeatuesText) throws AnalysisEngineProcessException {
        // Classes and scores come from keySet and values of one map, so the two CAS lists line up
        // by position; each score passes through normalizeIfItNeeded before narrowing to float.
        Map<String, Double> scores = getClassifier().score(labeledFeatuesText);

        // The same line is parsed again for its token text, span and label.
        VWInstance vwInstance = VowpalUtils.getVWInstance(labeledFeatuesText);

        ModelResult result = new ModelResult(jCas);
        String tokenText = normalizeToken(vwInstance.getText());
        result.setClasses(FSCollectionFactory.createStringList(jCas, scores.keySet()));
        result.setScores(FSCollectionFactory.createFloatList(jCas, scores.values().stream()
                .map(v -> normalizeIfItNeeded(v)
                        .floatValue())
                .collect(Collectors.toList())));
        result.setValue(tokenText);
        result.setBegin(vwInstance.getBegin());
        result.setEnd(vwInstance.getEnd());
        result.addToIndexes();

        // The gold name decodes the label carried in the line, not the predicted class.
        String name = getClassifier().decodeOutcome(vwInstance.getLabel());
        GoldOutcome goldOutcome = new GoldOutcome(jCas);
        goldOutcome.setName(name);
        goldOutcome.setValue(tokenText);
        goldOutcome.setBegin(vwInstance.getBegin());
        goldOutcome.setEnd(vwInstance.getEnd());
        goldOutcome.addToIndexes();
    }

    @Override
    protected Classifier<String> createClassifier(File directory) throws ResourceInitializationException {
        VowpalStringOutcomeClassifierBuilder builder = new VowpalStringOutcomeClassifierBuilder();
        try {
            // The builder unpacks model.vw and opens the predictor; an IOException is reported as
            // an initialization failure.
            return builder.loadClassifierFromTrainingDirectory(directory);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public final VowpalStringOutcomeClassifier getClassifier() {
        // The cast relies on classifier holding what createClassifier returned.
        return (VowpalStringOutcomeClassifier) classifier;
    }

    public static class Builder extends BaseClassifyAnnotator.Builder<VowpalWabbitClassifyAnnotator> {

        public Builder() {
            // No prefix is given, so null is passed on to the base builder.
            this(null);
        }

        public Builder(String prefix) {
            super(VowpalWabbitClassifyAnnotator.class, prefix);
        }
    }
}
