/*
 * Turns one Vowpal Wabbit feature line into a scored prediction plus the gold label and adds both
 * to a document. createClassifier loads a VowpalStringOutcomeClassifier from a training directory.
 * createOutcomes casts the inherited classifier field to that type, parses the line with
 * VowpalUtils.getVWInstance for its text, label and span, and scores the raw line. Both
 * annotations share the same normalized text and begin/end. Failures in either method are rethrown
 * as SdkException.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.document.result.GoldOutcome;
import com.dorsadex.document.result.ModelResult;
import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.annotator.BaseClassifyProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The classifier processor.
 * Uses the classifier from the local Vowpal model file
 * and produces the classes/scores outcomes.
 */
public class VowpalWabbitClassifyProcessor extends BaseClassifyProcessor
{
    /**
     * Only the folder is stored; normalizeScore keeps whatever value the base class gives it.
     */
    public VowpalWabbitClassifyProcessor(String modelFileFolder)
    {
        this.modelFileFolder = modelFileFolder;
    }

    /**
     * The flag is stored in the inherited normalizeScore field.
     */
    public VowpalWabbitClassifyProcessor(String modelFileFolder, boolean normalizeScore)
    {
        this.modelFileFolder = modelFileFolder;
        this.normalizeScore = normalizeScore;
    }

    @Override
    protected Classifier<String> createClassifier(File classifierDir)
    {
        Classifier<String> classifier = null;

        try
        {
            VowpalStringOutcomeClassifierBuilder builder = new VowpalStringOutcomeClassifierBuilder();
            // I/O errors while loading surface as SdkException, so callers see no checked
            // exception.
            classifier = builder.loadClassifierFromTrainingDirectory(classifierDir);
        }
        catch (IOException ex)
        {
            throw new SdkException(ex);
        }

        return classifier;
    }

    @Override
    protected void createOutcomes(Document document, String featureStr)
    {
        try
        {
            // Unescape and set document value and begin/end.
            VWInstance vwInstance = VowpalUtils.getVWInstance(featureStr);

            // A classifier of any other type throws ClassCastException here, which the catch below
            // wraps.
            VowpalStringOutcomeClassifier classifier = (VowpalStringOutcomeClassifier)this.classifier;

            // get scores and outcomes
            List<String> classes = new ArrayList<>();
            List<Double> scores = new ArrayList<>();
            // Scoring uses the whole escaped feature line, not the parsed instance; classes and
            // scores are filled in the same callback, so their indexes stay paired in the map's
            // iteration order.
            Map<String, Double> resultMap = classifier.score(featureStr);
            resultMap.forEach((c, s) -> {
                classes.add(c);
                scores.add(normalizeIfItNeeded(s));
            });

            String normalizedText = normalizeToken(vwInstance.getText());
            document.add(
                    ModelResult.descriptor()
                            .setClasses(classes)
                            .setScores(scores)
                            .setValue(normalizedText)
                            .setBegin(vwInstance.getBegin())
                            .setEnd(vwInstance.getEnd())
            );

            // The numeric label from the line is mapped back to a class name, so gold and
            // predicted outcomes use the same class names.
            String goldClass = classifier.decodeOutcome(vwInstance.getLabel());
            document.add(
                    GoldOutcome.descriptor()
                            .setName(goldClass)
                            .setValue(normalizedText)
                            .setBegin(vwInstance.getBegin())
                            .setEnd(vwInstance.getEnd())
            );
        }
        catch (Exception ex)
        {
            throw new SdkException(ex);
        }
    }
}
