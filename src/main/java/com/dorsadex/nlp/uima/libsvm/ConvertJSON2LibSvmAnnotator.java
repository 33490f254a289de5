/*
 * Converts JSON features to LibSVM training data by reusing the LibLinear converter and swapping
 * only its data writer for LibSvmStringOutcomeDataWriter.
 */
package com.dorsadex.nlp.uima.libsvm;

import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;

import java.io.File;
import java.io.IOException;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.DataWriter;
import org.cleartk.ml.libsvm.LibSvmStringOutcomeDataWriter;

public class ConvertJSON2LibSvmAnnotator extends ConvertJSON2LibLinearAnnotator
{
    
    public static AnalysisEngineDescription getDescription( String modelDir )
        throws ResourceInitializationException
    {
        // Unlike the parent's three-argument description, only the model folder is set here; other
        // parameters keep whatever defaults the parent declares.
        return AnalysisEngineFactory.createEngineDescription(
                ConvertJSON2LibSvmAnnotator.class,
                "modelFolder", modelDir );
    }
    
    @Override
    protected DataWriter<String> createDataWriter( File modelDir ) throws IOException
    {
        return new LibSvmStringOutcomeDataWriter( modelDir );
    }
}
