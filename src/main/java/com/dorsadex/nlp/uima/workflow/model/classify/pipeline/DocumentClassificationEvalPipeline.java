/*
 * Builds the evaluation pipeline for a document classification model. Test documents are read from
 * a directory and parsed with gold tags, then classified by SDK annotators. A configured
 * feature-extractor annotator scores them in non-training mode against the model jar, configured
 * post annotators run, and per-document results are written. Metadata output and a second,
 * post-processed set of results are added only when their parameters are given. Parameters arrive
 * as a map read mostly as Strings; the nested Descriptor fills that map through typed setters that
 * skip absent Integer values.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.pipeline;

import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.annotator.adapter.SdkAnnotatorAdapter;
import com.dorsadex.nlp.uima.annotator.processing.ClassificationPostProcessingAnnotator;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.pipeline.annotator.WriteEvaluationDocumentResultsAnnotator;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ClassifiedDocumentMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.factory.AnalysisEngineFactory;

public class DocumentClassificationEvalPipeline implements IPipelineBuilder {

	/**
	 * Keys looked up in the params map by buildPipeline; several other keys are used as plain
	 * string literals in the method and in the Descriptor setters.
	 */
	public static final String PARAM_TEST_SET = "smTestSet";

	public static final String PARAM_MODEL_FOLDER = "modelFolder";
	public static final String PARAM_EVAL_RESULTS_FOLDER = "evalResultsFolder";

	public static final String PARAM_EXPERIMENT_ID = "experimentId";
	public static final String PARAM_RESOURCES_DIR = "resourcesDir";

	@Override
	public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
		String testSet = (String) params.get(PARAM_TEST_SET);
		String evalResultsFolder = (String) params.get(PARAM_EVAL_RESULTS_FOLDER);
		String languageModelFold = (String) params.get("languageModelFolder");
		String modelFold = (String) params.get(PARAM_MODEL_FOLDER);
		String foldName = (String) params.get("foldName");
		String postProcessorsData = (String) params.get("postProcessors");
		String resourcesDir = (String) params.get(PARAM_RESOURCES_DIR);
		// experiment configuration
		Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
		String metaDataDir = (String) params.get("metaDataDir");

		CustomWorkflowPipeline testPipeline = new CustomWorkflowPipeline("Test pipeline");
		testPipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(testSet));


		WorkflowConfiguration builder = ModelConfigurationUtils.getDocumentParserBuilder(configuration);
		// Any hpoId other than "default", a missing one included, becomes the only gold tag; the
		// same value is later passed as the field name to both result writers.
		String currentClass = (String) params.get("hpoId");
		if (!"default".equals(currentClass)) {
			builder.setGoldTags(Arrays.asList(currentClass));
		}
		testPipeline.addComponent("Document Parser", builder.getParserDescription(PipelineType.EVALUATION));


		// Annotators come from exactly one source: when a configuration file path is given, the
		// adapter gets only the path and annotatorsJson stays null; otherwise the annotators
		// configured in the map are serialized to JSON.
		String filePath = (String) params.get("experimentConfigurationPath");
		String annotatorsJson = null;
		if (filePath == null) {
			List<Annotator> annotators = ModelConfigurationUtils.getConfiguredAnnotators(configuration);
			annotatorsJson = JsonSerializationUtil.writeObjectToString(annotators);
		}
		// Missing or unparsable timeout settings give an empty Optional, which is passed on as
		// null, leaving the choice to the adapter.
		SdkAnnotatorAdapter.Builder sdkAnnotatorDB = SdkAnnotatorAdapter.builder("SdkAnnotatorAdapterAnnotator")
				.processorsType(AnnotatorProcessingType.CLASSIFICATION)
				.configurationFilePath(filePath)
				.resourcesDir(resourcesDir)
				.annotatorsJson(annotatorsJson)
				.timeout(ParameterConvertionUtils.getAsInteger(params.get("annotatorTimeLimit")).orElse(null))
				.numTimeoutsToBan(ParameterConvertionUtils.getAsInteger(params.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
				.interruptOnTimeout(true);
		testPipeline.addComponent(sdkAnnotatorDB);

		List<FeatureExtractor> feList = ModelConfigurationUtils.getFeatureExtractorList(configuration);
		LanguageModelUtil.fillConfigContextsIfNotSet(params, feList);
		IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
		// uimaFIT takes parameters as a flat array of alternating name and value, so each name
		// must be added directly before its value; score normalization is only set when an ML
		// config exists.
		List<Object> feParams = new ArrayList<>();
		feParams.add("isTraining");
		feParams.add(Boolean.FALSE);
		feParams.add("interruptOnTimeout");
		feParams.add(true);
		feParams.add("resultsFolder");
		feParams.add(evalResultsFolder);
		if (mlConfig != null) {
			feParams.add("needToNormalizeScores");
			feParams.add(mlConfig.isNormalizeScore());
		}

		feParams.add("FE");
		feParams.add(JsonSerializationUtil.writeObjectToString(feList));
		feParams.add("languageModelFolder");
		feParams.add(languageModelFold);
		feParams.add("classifierJarPath");
		// The jar path is plain concatenation, so modelFolder must end with a separator:
		// "/models/m1/" gives "/models/m1/model.jar", while "/models/m1" gives
		// "/models/m1model.jar".
		feParams.add(modelFold + "model.jar");
		// Optional limits are added only when present, so an absent value leaves the annotator's
		// own default in place rather than passing null.
		Optional<Integer> feTimeLimit = ParameterConvertionUtils.getAsInteger(params.get("featureExtractorTimeLimit"));
		if (feTimeLimit.isPresent()) {
			feParams.add("featureExtractorTimeLimit");
			feParams.add(feTimeLimit.get());
		}

		Optional<Integer> feNumTimeoutToBan = ParameterConvertionUtils.getAsInteger(params.get("numberOfFeatureExtractorTimeoutsToBan"));
		if (feNumTimeoutToBan.isPresent()) {
			feParams.add("numberOfFeatureExtractorTimeoutsToBan");
			feParams.add(feNumTimeoutToBan.get());
		}

		// The annotator class is taken from the configuration map under
		// featureExtractorAnnotatorClass; the raw Class cast means a missing entry or wrong type
		// only surfaces when the description is created.
		testPipeline.addComponent(AnalysisEngineFactory.createEngineDescription((Class)
						configuration.get("featureExtractorAnnotatorClass"),
				feParams.toArray(new Object[feParams.size()])));

		// Post annotators are added after feature extraction and before the results writer, so the
		// written results include their effect.
		List<PipelineStep> postPipelineSteps = ModelConfigurationUtils.getConfiguredPostAnnotators(configuration);
		PipelineUtils.addPipelineSteps(testPipeline, postPipelineSteps, PipelineType.EVALUATION);
		// Results are written per fold, with _InitialView as the working view and goldView as the
		// gold view.
		testPipeline.addComponent("Write Document Results", new WriteEvaluationDocumentResultsAnnotator.Builder()
						.fieldName(currentClass)
						.foldName((String) params.get("foldName"))
						.workingView("_InitialView")
						.goldView("goldView")
						.resultsFolder(evalResultsFolder));
		// Metadata is written only when a directory is given, with a single handler for classified
		// documents.
		if (metaDataDir != null) {
			testPipeline.addComponent("Meta Data Output", MetaDataWriteAnnotator.getDescription(
					metaDataDir,
					Arrays.asList(new AnnotationMetaDataHandler[]{new ClassifiedDocumentMetaDataHandler()})));
		}
		// The post-processing annotator runs after the first writer, so the regular results hold
		// the unprocessed output and the second writer holds the processed one.
		if (StringUtils.isNotBlank(postProcessorsData)) {
			// Create post-processing pipeline
			testPipeline.addComponent("Post-Processing Annotator", new ClassificationPostProcessingAnnotator.Builder()
					.resourcesDir(resourcesDir)
					.processorsData(postProcessorsData));
			// Write results to "post-processing" folder
			Path evalExperimentFolder = Paths.get(evalResultsFolder).getParent().getParent().getParent();
			// The post-processing folder sits three levels above evalResultsFolder:
			// "/exp/eval/folds/f1/" climbs to "/exp" and gives "/exp/post-processing/folds/f1/";
			// with fewer than three ancestors getParent returns null and this line throws.
			String postProcessEvalResultsFolder = evalExperimentFolder.toFile().getAbsolutePath() + "/post-processing" +
					"/folds/" + foldName + "/";
			testPipeline.addComponent("Write Post-Processing Document Results", new WriteEvaluationDocumentResultsAnnotator.Builder()
							.fieldName(currentClass)
							.foldName((String) params.get("foldName"))
							.workingView("_InitialView")
							.goldView("goldView")
							.resultsFolder(postProcessEvalResultsFolder));

		}

		return testPipeline;
	}

	/**
	 * Fills the parameter map read by buildPipeline; each setter stores its value under the key
	 * that buildPipeline looks up.
	 */
	public static class Descriptor extends PipelineDescriptor<DocumentClassificationEvalPipeline> {

		public Descriptor() {
			super(null);
		}

		public Descriptor(String pipelineName) {
			super(DocumentClassificationEvalPipeline.class, pipelineName);
		}

		@Override
		public Descriptor addParam(String name, String value) {
			return (Descriptor) super.addParam(name, value);
		}

		/**
		 * A null Integer adds no parameter at all, so the Integer setters below leave the key
		 * absent instead of storing a "null" string; other values are stored as their decimal
		 * text.
		 */
		public Descriptor addParam(String name, Integer value) {
			if (value == null) {
				return this;
			}
			return addParam(name, value.toString());
		}

		/**
		 * The String setters pass their value straight to addParam, which decides how null strings
		 * are handled.
		 */
		public Descriptor experimentId(String experimentId) {
			return addParam(PARAM_EXPERIMENT_ID, experimentId);
		}

		public Descriptor testSet(String testSet) {
			return addParam(PARAM_TEST_SET, testSet);
		}

		public Descriptor evalResultsFolder(String evalResultsFolder) {
			return addParam(PARAM_EVAL_RESULTS_FOLDER, evalResultsFolder);
		}

		public Descriptor languageModelFolder(String languageModelFolder) {
			return addParam("languageModelFolder", languageModelFolder);
		}

		public Descriptor modelFolder(String modelFolder) {
			return addParam(PARAM_MODEL_FOLDER, modelFolder);
		}

		public Descriptor foldName(String foldName) {
			return addParam("foldName", foldName);
		}

		public Descriptor resourcesDir(String resourcesDir) {
			return addParam(PARAM_RESOURCES_DIR, resourcesDir);
		}

		public Descriptor postProcessors(String postProcessors) {
			return addParam("postProcessors", postProcessors);
		}

		public Descriptor metaDataDir(String metaDataDir) {
			return addParam("metaDataDir", metaDataDir);
		}

		/**
		 * These limits are stored as text and are read back in buildPipeline through
		 * ParameterConvertionUtils.getAsInteger.
		 */
		public Descriptor featureExtractorTimeLimit(Integer featureExtractorTimeLimit) {
			return addParam("featureExtractorTimeLimit", featureExtractorTimeLimit);
		}

		public Descriptor numberOfFeatureExtractorTimeoutsToBan(Integer numberOfFeatureExtractorTimeoutsToBan) {
			return addParam("numberOfFeatureExtractorTimeoutsToBan", numberOfFeatureExtractorTimeoutsToBan);
		}

		public Descriptor annotatorTimeLimit(Integer annotatorTimeLimit) {
			return addParam("annotatorTimeLimit", annotatorTimeLimit);
		}

		public Descriptor numberOfAnnotatorTimeoutsToBan(Integer numberOfAnnotatorTimeoutsToBan) {
			return addParam("numberOfAnnotatorTimeoutsToBan", numberOfAnnotatorTimeoutsToBan);
		}
	}

}
