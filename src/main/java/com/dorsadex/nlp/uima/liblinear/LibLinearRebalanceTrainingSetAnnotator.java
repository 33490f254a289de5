/*
 * Rebalances a LibLinear training set by plugging a training file name and a balancer into
 * BaseRebalanceTrainingSetAnnotator, which does the actual work. The static description factory is
 * how configs such as LibLinearMLConfig create it.
 */
package com.dorsadex.nlp.uima.liblinear;

import com.dorsadex.nlp.uima.annotator.BaseRebalanceTrainingSetAnnotator;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

@Deprecated
public class LibLinearRebalanceTrainingSetAnnotator extends BaseRebalanceTrainingSetAnnotator
{
    public static AnalysisEngineDescription getDescription( String modelDir, String resampleConfig )
        throws ResourceInitializationException
    {
        
        // uimaFIT matches these name/value pairs to declared parameter names, so the names must
        // stay equal to the ones the base annotator reads.
        return AnalysisEngineFactory.createEngineDescription( LibLinearRebalanceTrainingSetAnnotator.class,
                "modelDir", modelDir,
                "resampleConfig", resampleConfig );
    }
    
    @Override
    protected String getTrainingFileName()
    {
        return "training-data.liblinear";
    }
    
    @Override
    protected LibLinearBalancer createBalancer( ResampleConfiguration resampleConfiguration )
    {
        return new LibLinearBalancer( resampleConfiguration );
    }
}
