/*
 * Builds the pipeline that turns extracted feature files into model training data, reading a
 * single CAS to drive its components. Which path it takes depends on whether the experiment
 * configuration yields an ML config. Without one, a single annotator aggregates the features and
 * converts them to LibLinear format, with rebalancing and normalization read from the
 * configuration map. With one, an aggregator feeds the ML config's own converter, an optional
 * rebalancer follows, and intermediate files are deleted last. The nested Descriptor lets callers
 * describe this builder by name and string parameters.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.aggregator.BalancedUnifiedFeatureFilesAggregator;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.annotator.util.FileUtilAnnotator;
import com.dorsadex.nlp.uima.api.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.nlp.uima.api.balancing.resample.ResampleConfiguration;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.liblinear.AggregateAndConvertJSON2LibLinearAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;

/**
 * Pipeline that takes CASes with features, aggregates them and converts them
 * into the training format.
 */
public class DocumentClassificationAggregateAndConvertPipeline implements IPipelineBuilder {


	/**
	 * Keys into the params map given to buildPipeline; the model, features, split and L2-norm
	 * values are cast to String there, so any other value type fails with ClassCastException.
	 */
	public static final String PARAM_MODEL_FOLDER = "modelFolder";
	public static final String PARAM_EXPERIMENT_ID = "experimentId";
	public static final String PARAM_FEATURES_DIR = "featuresDir";
	public static final String PARAM_SPLIT_DIR = "splitDir";
	public static final String PARAM_L2_NORM_FILE = "l2NormFile";

	@Override
	public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
		String modelDir = (String) params.get(PARAM_MODEL_FOLDER);
		String featuresDir = (String) params.get(PARAM_FEATURES_DIR);
		String splitDir = (String) params.get(PARAM_SPLIT_DIR);
		// experiment configuration
		Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
		IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
		String preferredClassOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
		// Without an ML config, the settings come straight from the configuration map; missing
		// keys mean no rebalancing, no resample configuration and no normalization, while a
		// present non-Boolean value fails the unboxing cast.
		if (mlConfig == null) {
			boolean balanceTrainingSet = (boolean) configuration.getOrDefault("rebalanceTrainingSet", false);
			ResampleConfiguration resampleConfig = (ResampleConfiguration) configuration.getOrDefault("rebalanceConfiguration", null);
			boolean normalizeFeatures = (boolean) configuration.getOrDefault("normalizeFeatures", false);
			return new CustomWorkflowPipeline("Binary Classification Train pipeline")
					.setCollectionReader(SingleCasReader.getReaderDescription())
					.addComponent("Aggregate And Convert", AggregateAndConvertJSON2LibLinearAnnotator
							.getDescription(modelDir, featuresDir, preferredClassOrder, balanceTrainingSet, resampleConfig, normalizeFeatures));

		} else {
			AnalysisEngineDescription aggregator;
			// A null, empty or whitespace-only split dir falls back to the unbalanced unified
			// aggregator.
			if (StringUtils.isNotBlank(splitDir)) {
				aggregator =
						new BalancedUnifiedFeatureFilesAggregator.Builder()
								.splitDir(splitDir)
								.inputFolder(featuresDir)
								.outputFolder(modelDir).build();
			} else {
				aggregator = UnifiedFeatureFilesAggregator.getDescription(featuresDir, modelDir);
			}

			// These entries must go into the shared configuration map before getFeatureConverter
			// is called below, so the converter sees them; the L2 file is tested with isNotEmpty,
			// so a whitespace-only value is still passed on.
			String l2NormFile = (String) params.get(PARAM_L2_NORM_FILE);
			configuration.put("preferredOutcomesOrder", preferredClassOrder);
			if (StringUtils.isNotEmpty(l2NormFile)) {
				configuration.put("l2NormFile", l2NormFile);
			}
			// Components run in the order added, so the converter always sees the aggregator's
			// output.
			CustomWorkflowPipeline aggregateAndConvertPipeline = new CustomWorkflowPipeline("Binary Classification Train pipeline")
					.setCollectionReader(SingleCasReader.getReaderDescription())
					.addComponent("Aggregate FE", aggregator)
					.addComponent("Convert FE", mlConfig.getFeatureConverter(modelDir, configuration));
			// The rebalancer runs after conversion, and the unbalanced copy in modelDir is deleted
			// only afterwards; paths are joined with "/", so modelDir should not end with a
			// separator.
			if (mlConfig.isRebalancingNeeded()) {
				aggregateAndConvertPipeline.addComponent("Rebalance training set", mlConfig.getRebalancer(modelDir));
				aggregateAndConvertPipeline.addComponent("Remove Original unbalanced set", FileUtilAnnotator.getDescription(FileOperation.DELETE,
						modelDir + "/training-data.liblinear-unbalanced"));
			}

			// Deleting unified.training is the last step, so any step that reads it must be added
			// before this one.
			aggregateAndConvertPipeline.addComponent("CleanUpAndMove",
					FileUtilAnnotator.getDescription(FileOperation.DELETE,
							modelDir + "/" + "unified.training"));

			return aggregateAndConvertPipeline;
		}
	}

	/**
	 * The no-argument constructor passes null as the pipeline class; the named one binds this
	 * builder. The addParam override only narrows the return type so chained calls keep returning
	 * Descriptor.
	 */
	public static class Descriptor extends PipelineDescriptor<DocumentClassificationAggregateAndConvertPipeline> {

		public Descriptor() {
			super(null);
		}

		public Descriptor(String pipelineName) {
			super(DocumentClassificationAggregateAndConvertPipeline.class, pipelineName);
		}

		@Override
		public Descriptor addParam(String name, String value) {
			return (Descriptor) super.addParam(name, value);
		}
	}

}
