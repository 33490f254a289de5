/*
 * Runs as a workflow task that merges per-document feature files from the features folder into the
 * model folder. It then prepares them for training with one of two learners, chosen by the
 * experiment's machine-learning config. A Vowpal Wabbit config takes one aggregation path with
 * optional compression. Any other config is aggregated into a unified file, converted to LibLinear
 * format, optionally rebalanced, and then has the unified training file removed. The nested
 * Descriptor builds the task's string parameters, including the compression flag and experiment id
 * read later from params.
 */
package com.dorsadex.nlp.uima.workflow.builder.common;

import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.api.writer.UnifiedStringOutcomeClassifierBuilder;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.vowpal.VowpalStringOutcomeClassifierBuilder;
import com.dorsadex.nlp.uima.vowpal.VowpalWabbitMlConfig;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.aggregator.FeatureFilesAggregatorBuilder;
import com.dorsadex.vds.nlp.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.vds.nlp.liblinear.ConvertJSON2LibLinearProcessor;
import com.dorsadex.vds.nlp.rebalancing.LibLinearTrainingSetRebalancer;
import com.dorsadex.vds.nlp.vowpal.VowpalSimpleAggregator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AggregateAndConvertFeaturesTask extends BaseTask {

	private static final Logger logger = LoggerFactory.getLogger(AggregateAndConvertFeaturesTask.class);
	public static final String PARAM_FEATURES_FOLDER = "featuresFolder";
	public static final String PARAM_MODEL_FOLDER = "modelFolder";

	@Parameter(PARAM_FEATURES_FOLDER)
	protected String inputFolder;

	@Parameter(PARAM_MODEL_FOLDER)
	protected String outputFolder;

	@Override
	public void execute() {
		try {

			// The configuration map read here feeds both the learner choice and, on the LibLinear
			// path, the preferred class order.
			Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
			logger.info("config parameters: {}", configuration);

			IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);

			if (mlConfig instanceof VowpalWabbitMlConfig) {
				processVowpalFlow();
			} else {
				processLiblinearFlow(configuration);
				// Rebalancing assumes any config reaching this branch is a LibLinearMLConfig
				// because of the cast in rebalanceTrainingSet. Another type fails that cast, and
				// the failure surfaces wrapped in SdkException.
				if (mlConfig.isRebalancingNeeded())
					rebalanceTrainingSet(mlConfig);

			// This sits inside the else branch, so only the LibLinear path removes
			// unified.training. It runs after conversion and any rebalancing. deleteQuietly does
			// not throw when the file is absent.
			FileUtils.deleteQuietly(new File(outputFolder, "unified.training"));
			}
		} catch (Exception e) {
			// Every checked or unchecked failure leaves execute as an unchecked SdkException.
			throw new SdkException(e);
		}
	}

	private void processVowpalFlow() {
		// The flag is stored as a string by Descriptor.compressFeatures, for example "true". It
		// falls back to false when the parameter is absent.
		boolean compressFeatures = ParameterConvertionUtils.getAsBoolean(
				params.get("compressFeatures"), Boolean.FALSE);

		FeatureFilesAggregatorBuilder.builder(VowpalSimpleAggregator.class)
				.withInputFolder(new File(inputFolder))
				.withOutputFolder(new File(outputFolder))
				.with(s -> s.setBuilderClassName(VowpalStringOutcomeClassifierBuilder.class.getName()))
				.with(s -> s.setCompressFeatures(compressFeatures))
				.build()
				.process();
	}

	private void processLiblinearFlow(Map<String, Object> configuration) {
		// The aggregator must finish writing into the model folder before the converter below
		// runs, because the converter is given that same folder.
		FeatureFilesAggregatorBuilder.builder(UnifiedFeatureFilesAggregator.class)
				.withInputFolder(new File(inputFolder))
				.withOutputFolder(new File(outputFolder))
				.with(s -> s.setBuilderClassName(UnifiedStringOutcomeClassifierBuilder.class.getName()))
				.build()
				.process();

		ConvertJSON2LibLinearProcessor converter = getLibLinearProcessor(configuration);

		converter.process();
	}

	/**
	 * Subclasses may override this to supply a differently configured converter. It passes only
	 * the output folder and the preferred class order, leaving the other two arguments null.
	 */
	protected ConvertJSON2LibLinearProcessor getLibLinearProcessor(Map<String, Object> configuration) {
		String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);
		return new ConvertJSON2LibLinearProcessor(outputFolder, null,
				preferredOrder, null);
	}

	private void rebalanceTrainingSet(IMlConfig mlConfig) throws IOException {

		LibLinearMLConfig libLinearMLConfig = (LibLinearMLConfig) mlConfig;
		// The resample settings are serialized to JSON because the rebalancer's builder takes the
		// configuration as a string.
		String rebalanceConfigJson = JsonSerializationUtil
				.writeObjectToString(libLinearMLConfig.getResampleConfiguration());
		LibLinearTrainingSetRebalancer.builder()
				.withModelDir(outputFolder)
				.withRebalanceConfig(rebalanceConfigJson)
				.build()
				.process();
	}

	/**
	 * Collects the task's parameters as name and value strings for the workflow to inject into the
	 * annotated fields.
	 */
	public static class Descriptor extends TaskDescriptor<AggregateAndConvertFeaturesTask> {
		public Descriptor() {
			super(AggregateAndConvertFeaturesTask.class);
		}

		public Descriptor parameter(String name, String value) {
			// The cast narrows the inherited return type so that the fluent setters below chain as
			// Descriptor.
			return (Descriptor) super.parameter(name, value);
		}

		public Descriptor featuresFolder(String featuresFolder) {
			return parameter(PARAM_FEATURES_FOLDER, featuresFolder);
		}

		public Descriptor modelFolder(String modelFolder) {
			return parameter(PARAM_MODEL_FOLDER, modelFolder);
		}

		public Descriptor compressFeatures(boolean value) {
			return parameter("compressFeatures", String.valueOf(value));
		}
		
		public Descriptor experimentId(String value) {
			return parameter("experimentId", value);
		}

	}

}
