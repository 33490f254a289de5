/*
 * Supplies the Vowpal Wabbit pieces to the shared rebalancing annotator: the balancer it uses and
 * the training file name it works on. getDescription builds the engine description from a model
 * directory and a resample configuration.
 */
package com.dorsadex.nlp.uima.vowpal;

import com.dorsadex.nlp.uima.annotator.BaseRebalanceTrainingSetAnnotator;
import com.dorsadex.nlp.uima.api.balancing.BaseBalancer;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

public class VWRebalanceTrainingSetAnnotator extends BaseRebalanceTrainingSetAnnotator {

    /**
     * The two strings are passed as the base annotator's "modelDir" and "resampleConfig"
     * parameters.
     */
    public static AnalysisEngineDescription getDescription(String modelDir, String resampleConfig)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(VWRebalanceTrainingSetAnnotator.class,
                                                             "modelDir",
                                                             modelDir,
                                                             "resampleConfig",
                                                             resampleConfig);
    }

    @Override
	protected BaseBalancer createBalancer(ResampleConfiguration configuration) {
		return new VWBalancer(configuration);
	}

	@Override
	protected String getTrainingFileName() {
		// Must match the name under which the Vowpal training data is stored in modelDir.
		return "training-data.vw";
	}
}
