/*
 * Configures a LibSVM pipeline on top of BaseMlConfig that writes features with
 * UnifiedPerDocumentDataWriter and converts them to LibSVM format, but offers no classification
 * stage.
 */
package com.dorsadex.nlp.uima.libsvm.config;

import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.libsvm.ConvertJSON2LibSvmAnnotator;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.SequenceDataWriter;

public class LibSvmMlConfig extends BaseMlConfig
{
    @Override
    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter()
    {
        return UnifiedPerDocumentDataWriter.class;
    }
    
    @Override
    public AnalysisEngineDescription getClassifyAnnotator( String modelDir )
    {
        // Any caller asking for a classify stage fails at this point, so this config suits
        // training-data preparation only.
        throw new UnsupportedOperationException( "Classify Annotator is not implemented!" );
    }
    
    @Override
    public AnalysisEngineDescription getFeatureConverter( String fileName, Map<String, Object> config )
        throws ResourceInitializationException
    {
        // The config map is ignored, so preferred outcome order and L2 norm settings have no
        // effect here.
        return ConvertJSON2LibSvmAnnotator.getDescription( fileName );
    }
}
