/*
 * Classifies documents with a trained LibLinear model. BaseClassifyAnnotator asks createClassifier
 * for a classifier, which LibLinearStringOutcomeClassifierBuilder loads from the training
 * directory, and the nested Builder produces the annotator's description.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.mlbridge.ml.Classifier;
import com.dorsadex.nlp.uima.api.annotator.BaseClassifyAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.resource.ResourceInitializationException;

public class LibLinerClassifyAnnotator extends BaseClassifyAnnotator
{
    protected Classifier<String> createClassifier( final File modelDir )
        throws ResourceInitializationException
    {
        try
        {
            final LibLinearStringOutcomeClassifierBuilder builder = new LibLinearStringOutcomeClassifierBuilder();
            return builder.loadClassifierFromTrainingDirectory( modelDir );
        }
        catch ( final IOException e )
        {
            // A load failure surfaces as an initialization error, with the IOException kept as its
            // cause.
            throw new ResourceInitializationException( e );
        }
    }
    
    public static class Builder extends BaseClassifyAnnotator.Builder<LibLinerClassifyAnnotator>
    {
        public Builder()
        {
            // Leaves the model file null; callers set it afterwards, as LibLinearMLConfig does
            // with modelFile(...).
            this( null );
        }
        
        public Builder( String modelFile )
        {
            super( LibLinerClassifyAnnotator.class, modelFile );
        }
        
    }
}
