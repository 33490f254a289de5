/*
 * Runs a feature-preparation step in two stages. First a UnifiedFeatureFilesAggregator reads the
 * features folder and writes to the output folder. Then a ConvertJson2EncodedJsonProcessor runs
 * with the output folder as its model folder, the features folder as its source, the preferred
 * class order from the experiment configuration, and the two norm files. init must run before
 * execute because it loads that configuration from the task parameters. After a successful
 * conversion, a file named unified.training is removed from the output folder.
 */
package com.dorsadex.nlp.uima.workflow.task.datacleansing;

import com.dorsadex.nlp.uima.api.FeatureConverter;
import com.dorsadex.nlp.uima.datacleansing.ConvertJson2EncodedJsonProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.aggregator.FeatureFilesAggregatorBuilder;
import com.dorsadex.vds.nlp.aggregator.UnifiedFeatureFilesAggregator;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.util.Map;

import org.apache.commons.io.FileUtils;

public class GenerateDataCleansingFeaturesTask extends BaseTask {

	private static final String PARAM_FEATURES_FOLDER = "featuresFolder";
	private static final String PARAM_OUTPUT_FOLDER = "outputFolder";
	private static final String PARAM_LOG_NORM_FILE = "logNormFile";
	private static final String PARAM_L2_NORM_FILE = "l2NormFile";
	
	@Parameter(PARAM_FEATURES_FOLDER)
	private String featuresFolder;
	
	@Parameter(PARAM_OUTPUT_FOLDER)
	protected String outputFolder;
	
	@Parameter(PARAM_L2_NORM_FILE)
	private String l2NormFile;
	
	@Parameter(PARAM_LOG_NORM_FILE)
	private String logNormFile;
	
	/**
	 * Set only in init; execute reads the preferred class order from it.
	 */
	private Map<String, Object> configuration;
	

	@Override
	public void init(Map<String, Object> params) throws Exception {
		super.init(params);
		
		configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
	}
	
	@Override
	public void execute() {
		try {
			// Aggregation runs first, and the converter below is pointed at this same output
			// folder as its model folder.
			UnifiedFeatureFilesAggregator featureFilesAggregator = FeatureFilesAggregatorBuilder.builder(UnifiedFeatureFilesAggregator.class)
					.withInputFolder(new File(featuresFolder))
					.withOutputFolder(new File(outputFolder))
					.build();

			featureFilesAggregator.process();
			
			String preferredOrder = ModelConfigurationUtils.getPreferredClassOrder(configuration);

			FeatureConverter converter = new ConvertJson2EncodedJsonProcessor.Builder()
					.modelFolder(outputFolder)
					.featureSource(featuresFolder)
					.preferredClassOrderJson(preferredOrder)
					.l2NormFile(l2NormFile)
					.logNormFile(logNormFile)
					.build();
			
			// The converter gets the full task parameter map, not only the values given to its
			// builder.
			converter.process(params);
			
			cleanUp();
			
		} catch (Exception e) {
			// Any failure from the aggregator or the converter reaches the workflow wrapped in
			// SdkException, and cleanUp is then skipped.
			throw new SdkException(e);
		}

	}

	private void cleanUp() {
		// deleteQuietly does not throw when the file is absent or cannot be deleted, so this step
		// never fails the task.
		FileUtils.deleteQuietly(new File(outputFolder, "unified.training"));		
	}

	/**
	 * Lets a workflow declare this task by setting its four parameters by name; each setter
	 * returns this descriptor for chaining.
	 */
	public static class Descriptor extends TaskDescriptor<GenerateDataCleansingFeaturesTask> {

		public Descriptor() {
			super(GenerateDataCleansingFeaturesTask.class);		
		}

		public Descriptor featuresFolder(String featuresFolder) {
			// parameter() returns the base descriptor type, so the cast keeps the chain typed as
			// Descriptor.
			return (Descriptor) parameter(PARAM_FEATURES_FOLDER, featuresFolder);
		}
		
		public Descriptor outputFolder(String outputFolder) {
			return (Descriptor) parameter(PARAM_OUTPUT_FOLDER, outputFolder);
		}
		
		public Descriptor l2Norm(String l2NormFile) {
			return (Descriptor) parameter(PARAM_L2_NORM_FILE, l2NormFile);
		}
		
		public Descriptor logNormFile(String logNormFile) {
			return (Descriptor) parameter(PARAM_LOG_NORM_FILE, logNormFile);
		}

	}


}
