/*
 * Configures the LibLinear pipeline on top of BaseMlConfig by handing out the UIMA engine
 * description for each stage: features are written with UnifiedPerDocumentDataWriter, converted to
 * LibLinear format, optionally rebalanced, and then classified. Score normalization starts on, and
 * the same flag is passed to the classify annotator, so the two stay in step.
 */
package com.dorsadex.nlp.uima.liblinear.config;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.liblinear.ConvertJSON2LibLinearAnnotator;
import com.dorsadex.nlp.uima.liblinear.LibLinearRebalanceTrainingSetAnnotator;
import com.dorsadex.nlp.uima.liblinear.LibLinerClassifyAnnotator;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.IOException;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.SequenceDataWriter;

public class LibLinearMLConfig extends BaseMlConfig
{
    {
        // Instance initializers run after the BaseMlConfig constructor returns, so normalization
        // is on for every new config unless it is changed later.
        setNormalizeScore( true );
    }
    
    @Override
    public Class<? extends SequenceDataWriter<?>> getFeatureDataWriter()
    {
        return UnifiedPerDocumentDataWriter.class;
    }
    
    @Override
    public AnalysisEngineDescription getClassifyAnnotator( String modelDir )
        throws ResourceInitializationException
    {
        // The model directory is passed as the builder's model file, together with this config's
        // current normalizeScore flag.
        return new LibLinerClassifyAnnotator.Builder()
                .modelFile( modelDir )
                .normalizeScore( this.normalizeScore )
                .build();
    }
    
    @Override
    public AnalysisEngineDescription getFeatureConverter( String fileName, Map<String, Object> config )
        throws ResourceInitializationException
    {
        // Both settings are read from the loose config map by key: a missing key gives null, and a
        // value that is not a String throws ClassCastException.
        return ConvertJSON2LibLinearAnnotator.getDescription(
                fileName,
                (String) config.get( "preferredOutcomesOrder" ),
                (String) config.get( "l2NormFile" ) );
    }
    
    @Override
    public AnalysisEngineDescription getRebalancer( String featureDir ) throws ResourceInitializationException
    {
        try
        {
            // The resample configuration is serialized to a JSON string because the description
            // carries it as a string parameter; featureDir is passed as the annotator's modelDir.
            return LibLinearRebalanceTrainingSetAnnotator.getDescription(
                    featureDir, JsonSerializationUtil.writeObjectToString( resampleConfiguration ) );
        }
        catch ( IOException e )
        {
            throw new ResourceInitializationException();
        }
    }
    
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper( this )
                .add( "singleValueBased", singleValueBased )
                .add( "resampleConfiguration", resampleConfiguration )
                .add( "normalizeScore", normalizeScore )
                .add( "isValueBasedEvaluation", isValueBasedEvaluation )
                .add( "isCaseSensitive", isCaseSensitive )
                .add( "isPuncCharPrefixSuffixIncluded", isPuncCharPrefixSuffixIncluded )
                .toString();
    }
}
