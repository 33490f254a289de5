/*
 * Builds the training workflow for a multi-field information-extraction model by registering
 * tasks, forks, loops and choices in run order. mainFlow prepares and preprocesses the shared
 * training and test documents, splits them per tag and forks one subModelFlow per child field.
 * After the fork it builds the composite extraction pipeline, combines per-field results, and zips
 * or deletes the working data. Each subModelFlow runs an HPO loop of pre-eval experiments, each
 * scored per fold by foldSubflow. It then evaluates and trains the best experiment through
 * fullEvalSubflow and fullTrainModelSubflow and, when enabled, trains a checker model. Tasks
 * exchange data only through folders under ${workingFolder} and process variables such as
 * experimentId, foldNum and bestExperiment, so a task must be placed after the task that fills
 * what it reads.
 */
package com.dorsadex.vds.composer.model.ie;

import com.dorsadex.automl.search.normalizer.SelectBestNormalizersTask;
import com.dorsadex.ml.statistics.service.impl.ParserTypes;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfBIESOTagsProcessor;
import com.dorsadex.nlp.uima.annotator.ie.sequence.SequenceOfCheckerTagsProcessor;
import com.dorsadex.nlp.uima.annotator.util.FileOperation;
import com.dorsadex.nlp.uima.annotator.util.ModelStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Parameter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.checker.CheckerConstants;
import com.dorsadex.nlp.uima.workflow.builder.common.AggregateAndConvertFeaturesTask;
import com.dorsadex.nlp.uima.workflow.composer.ComposerDefaultConfig;
import com.dorsadex.nlp.uima.workflow.composer.ISubWorkflowComposer;
import com.dorsadex.nlp.uima.workflow.languageModel.ILanguageModelFE;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.model.classify.task.CalculateFieldResultsTask;
import com.dorsadex.nlp.uima.workflow.model.classify.task.CombineIeDetailedResultsTask;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.ClassifyBuilder;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.FeatureExtractionBuilder;
import com.dorsadex.nlp.uima.workflow.model.ie.pipeline.MetaDataCompositeBuilder;
import com.dorsadex.nlp.uima.workflow.model.ie.tokenizer.GenerateTokenizersTask;
import com.dorsadex.nlp.uima.workflow.task.DocumentPreProcessingTask;
import com.dorsadex.nlp.uima.workflow.task.StandardTasks;
import com.dorsadex.nlp.uima.workflow.task.accuracy.TrainScoreAccuracyModelTask;
import com.dorsadex.nlp.uima.workflow.task.checker.CheckerModelStatisticsValidationTask;
import com.dorsadex.nlp.uima.workflow.task.checker.PrepareDataSetForCheckerModelTask;
import com.dorsadex.nlp.uima.workflow.task.checker.RemapFeatureFileNamesForCheckerModelTask;
import com.dorsadex.nlp.uima.workflow.task.extract.CopyCorrectionsTask;
import com.dorsadex.nlp.uima.workflow.task.extract.CopyOutputResourcesTask;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeAnnotatorDecorator;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeExtractionPipelineTask;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCreateExtractionPipelineTask;
import com.dorsadex.nlp.uima.workflow.task.historical.HistoricalDataTask;
import com.dorsadex.nlp.uima.workflow.task.hpo.LoadHpoResutlsTask;
import com.dorsadex.nlp.uima.workflow.task.info.PrintMetaInfoTask;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.CheckerModelResultMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.pipeline.PipelineWrapperTask;
import com.dorsadex.nlp.uima.workflow.task.results.CalculateCrossValidationStatisticsTask;
import com.dorsadex.nlp.uima.workflow.task.results.SimpleEvaluationResultsTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CheckTrainingSetTask;
import com.dorsadex.nlp.uima.workflow.task.tag.CreatePerTagTrainingSetsTask;
import com.dorsadex.nlp.uima.workflow.task.train.TrainTask;
import com.dorsadex.nlp.uima.workflow.task.util.ConvertTaggedDocumentsToDocumentResultsTask;
import com.dorsadex.nlp.uima.workflow.task.util.DefineLocalVariables;
import com.dorsadex.nlp.uima.workflow.task.util.FileUtilTask;
import com.dorsadex.nlp.uima.workflow.task.util.RemoveEmptyDocsTask;
import com.dorsadex.nlp.uima.workflow.task.util.SaveParameterToFileTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.composer.ContextualWorkflowComposer;
import com.dorsadex.vds.composer.annotation.ClusterJob;
import com.dorsadex.vds.composer.annotation.ClusterJobsConfiguration;
import com.dorsadex.vds.composer.context.ParallelFlowContext;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.postprocess.task.DocumentPostProcessBuilder;
import com.dorsadex.vds.nlp.statistics.CalculateIeStatisticsTask;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.model.nlp.generic.HistoricalTaskConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;
import com.dorsadex.vds.util.cluster.ExecutionType;
import com.dorsadex.vds.workflow.task.hpo.CheckHpoResultsTask;
import com.dorsadex.vds.workflow.task.hpo.CreateExperimentResultTask;
import com.dorsadex.vds.workflow.task.hpo.FailedExperimentHandlingTask;
import com.dorsadex.vds.workflow.task.hpo.SelectHpoExperimentsTask;
import com.dorsadex.vds.zookeeper.ZookeeperSettings;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * Declares twelve cluster job profiles, each with a memory and a cpu figure, and every
 * withConfig(...) call in this class names one of them, so renaming an entry means changing the
 * matching withConfig string. The two extract-fe jobs are the only ones asking for 4 cpu, and the
 * full-eval and full-train train jobs get the largest memory value, 16384.
 */
@ClusterJobsConfiguration(
		jobs = {
				@ClusterJob(name = "extract.root", memory = 6144, cpu = 1f),
				@ClusterJob(name = "train.root", memory = 4096, cpu = 1f),

				@ClusterJob(name = "train.pre-eval.extract-fe", memory = 4096, cpu = 4f),
				@ClusterJob(name = "train.pre-eval.aggregate-fe", memory = 4096, cpu = 1f),
				@ClusterJob(name = "train.pre-eval.train", memory = 8192, cpu = 1f),
				@ClusterJob(name = "train.pre-eval.evaluate", memory = 4096, cpu = 1f),

				@ClusterJob(name = "train.full-eval.extract-fe", memory = 4096, cpu = 4f),
				@ClusterJob(name = "train.full-eval.aggregate-fe", memory = 4096, cpu = 1f),
				@ClusterJob(name = "train.full-eval.train", memory = 16384, cpu = 1f),
				@ClusterJob(name = "train.full-eval.evaluate", memory = 4096, cpu = 1f),

				@ClusterJob(name = "train.full-train.aggregate-fe", memory = 4096, cpu = 1f),
				@ClusterJob(name = "train.full-train.train", memory = 16384, cpu = 1f),
		}
)
public class MultiModelIeComposer extends ContextualWorkflowComposer {

	// Fallback fold counts, used when the preEvalNumFolds or fullEvalNumFolds parameter is absent
	// and passed on to ModelConfigurationUtils, which returns the final count.
	private static final int DEFAULT_NUM_FOLDS_PRE_EVAL = 5;
	private static final int DEFAULT_NUM_FOLDS_FULL_EVAL = 5;
	// Default for the compressFeatures parameter; Boolean.TRUE is unboxed to true, so feature
	// compression stays on unless a run sets it to false.
	private static final boolean DEFAULT_COMPRESS_FEATURE = Boolean.TRUE;

	// Registers the top-level task graph; the call order below is the task order, and every path
	// is a template resolved against ${workingFolder} at run time.
	@Override
	public void mainFlow() throws Exception {
		// Decides between test-set and training-set evaluation input here, and between hold-out
		// and cross-validation splitting in subModelFlow.
		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
		ConfigurationData configurationData = configuration.getConfigurationData();

		// When this comes back blank, the post-process, raw-results and post-processed zip steps
		// are left out below.
		String postProcessorsConfiguration = getPostProcessors();
		String statisticsCalculators = getStatisticsCalculators();
		// The fields parameter is kept both as the raw JSON string and as the parsed list, because
		// some tasks below take fieldsJson and others take FieldInfo objects.
		String fieldsJson = (String) params.get("fields");
		List<FieldInfo> fields = FieldInfoJsonUtils.fromJson(fieldsJson);
		// childFields, not the full fields list, drives both per-field forks; subModelsJson is a
		// JSON list of codes from getAllFieldCodes(fields), given to the per-tag split, composite
		// extraction and result-combining tasks.
		List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);
		String subModelsJson = GsonUtils.GSON.toJson(FieldInfoUtils.getAllFieldCodes(fields));

		// Root of per-field evaluation results: subModelFlow appends <fieldCode>/, fullEvalSubflow
		// appends fold<N>/, and the combine tasks read this whole evaluation-results/ folder.
		String work_eval_res_dir = "${workingFolder}work/eval/" + "evaluation-results/";

		Class<? extends AnalysisComponent> compositeAnnotatorClass =
				getParamOrDefault("compositeAnnotatorClass", IeCompositeAnnotatorDecorator.class);

		// Evaluation documents for the meta data builder and for rebuilding results from tagged
		// documents: the test set when one exists, otherwise the training set itself.
		String testFilesDir = testSetExists
				? "${workingFolder}" + "input/test-set/"
				: "${workingFolder}" + "input/training-set/";

		// These three folders each have a writer and several readers below, so they are held in
		// locals to keep both sides on identical paths.
		String modelResultsDir = "${workingFolder}work/eval/meta-data/_model-results/";
		String combinedDetailedResultsDir = "${workingFolder}work/eval/evaluation-results/combined-results/";
		String postProcessedDocsDir = "${workingFolder}work/eval/meta-data/_post-processed-results/";
		List<PreProcessorDescription> preProcessorDescriptions = configurationData.getPreProcessors();
		// The parser goes out in two forms: a JSON string for pipeline descriptors that take
		// string parameters, and a DocumentParser object for the statistics and post-process
		// tasks.
		String documentParserString = getDocumentParserString(configuration);
		DocumentParser documentParser = ComposerUtil.getDocumentParser(configuration);
		// Null when no historicalData parameter is set, in which case no historical data task is
		// added.
		String historicalDataConfiguration = getParamAsString("historicalData");

		// Set variable that controls if sub-flows will be assigned to same job
		int maxParallelFields = getParamAsInt("hpo.fieldsInParallel", ZookeeperSettings.getValueAsInt(
				"/eval/hpo/model/maxParallelModels",
				Integer.MAX_VALUE
		));
		// Holds !allowSeparateJobs, e.g. false when separate jobs are allowed;
		// buildLanguageModelTrainSubflow copies this entry into each language model sub-composer,
		// so it has to be put before the forks are composed.
		params.put("cluster.job.train.root.allInOneJob", !allowSeparateJobs);
		addTask("Print model info", StandardTasks.Model.printInfo());

		// Empty documents are removed before the copy, so neither the raw copy nor the
		// preprocessed set contains them.
		addTask("Remove empty docs", RemoveEmptyDocsTask.class)
				.addParam("documentsDir", "${workingFolder}input/training-set/");

		// Preprocessing reads training-set-raw and writes back into training-set, so this copy
		// must come first; afterwards training-set holds processed documents and training-set-raw
		// the originals.
		addTask("Copy training set to raw dir",
				StandardTasks.FileUtil.execute(FileOperation.COPY, "${workingFolder}input/training-set/" +
						" -> " + "${workingFolder}input/training-set-raw/"));

		addTask("Preprocess training set", new DocumentPreProcessingTask.Descriptor()
				.sourceDocumentsDir("${workingFolder}input/training-set-raw/")
				.processedDocumentsDir("${workingFolder}input/training-set/")
				.preprocessorConfigurations(preProcessorDescriptions));

		if (testSetExists) {
			// Given the test-set and training-set folders, and placed before the test set is
			// preprocessed.
			addTask("Check test set", StandardTasks.FileUtil.applyInputFilesUniqueness(
					"${workingFolder}input/test-set/",
					"${workingFolder}input/training-set/"
			));
			// Only a source folder is given, unlike the training set preprocessing, which has a
			// separate processedDocumentsDir.
			addTask("Test set PreProcessing Task", new DocumentPreProcessingTask.Descriptor()
					.sourceDocumentsDir("${workingFolder}input/test-set/")
					.preprocessorConfigurations(preProcessorDescriptions));
		}

		// The splits in subModelFlow read training-set-bytag/<fieldCode>/ or
		// training-set-bytag/_all, so this task must come before the per-field fork; it gets the
		// threshold minDocs 10.
		addTask("Create per-tag training sets", new CreatePerTagTrainingSetsTask.Descriptor()
				.subModels(subModelsJson)
				.trainingSetDir("${workingFolder}input/training-set/")
				.outputDir("${workingFolder}work/training-set-bytag/")
				.minDocs(10));

		// Each input resource folder is copied into output/resources/, and input/resources/ itself
		// goes to the resources root, last in the list.
		addTask("Copy Reference Data to Output", StandardTasks.FileUtil.execute(
				FileOperation.COPY_OPTIONAL, "${workingFolder}input/ref-data/" + " -> " + "${workingFolder}output/resources/ref-data/",
				FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/" + " -> " + "${workingFolder}output/resources/dictionaries/",
				FileOperation.COPY_OPTIONAL, "${workingFolder}input/corrections/" + " -> " + "${workingFolder}output/resources/corrections/",
				FileOperation.COPY_OPTIONAL, "${workingFolder}input/resources/" + " -> " + "${workingFolder}output/resources/"));

		// historicalPath lies under output/resources/, the same tree the normalizer and statistics
		// tasks are given as their resources folder.
		if (historicalDataConfiguration != null) {
			addTask("Gather historical data", HistoricalDataTask.class)
					.addParam("inputDir", "${workingFolder}input/training-set/")
					.addParam("historicalPath", "${workingFolder}output/resources/lookup/")
					.addParam("configuration", historicalDataConfiguration);
		}

		// A copy of params is taken so that inputDir and outputDir can be set for the extension
		// point without changing the composer's own params map.
		Map<String, Object> configurationContextParameters = new HashMap<>(params);
		configurationContextParameters.put("inputDir", "${workingFolder}input/training-set/");
		configurationContextParameters.put("outputDir", "${workingFolder}output/");
		// Receives the child fields and hyperModelClass and writes into output/ and
		// output/resources/.
		addTask("Select Best Normalizers", new SelectBestNormalizersTask.Descriptor()
				.fields(childFields)
				.modelClassName(hyperModelClass)
				.inputDir("${workingFolder}input/training-set/")
				.outputDir("${workingFolder}output/")
				.resourcesDir("${workingFolder}output/resources/"));

		// Tasks a subclass adds here land after normalizer selection and before the corrections
		// copy and the per-field fork.
		historicalTaskExtensionPoint(new HistoricalTaskConfigurationContext(configurationContextParameters));

		// Copy corrections files to the model resources dir
		addTask("Copy corrections files", CopyCorrectionsTask.class)
				.addParam("inputPath", "${workingFolder}input/corrections/")
				.addParam("outputPath", "${workingFolder}output/model/resources/corrections/");

		// Tokenizers are generated only when useTokenizers is true; the parameter defaults to
		// false.
		if (getParamAsBool("useTokenizers", false)) {
			addTask("Generate tokenizers", new GenerateTokenizersTask.Builder()
					.goldLabels(subModelsJson)
					.trainingSetDir("${workingFolder}input/training-set/")
					.outputDir("${workingFolder}work/tokenizers/")
					.build());
		}
		// One branch per child field, each running subModelFlow; maxParallelFields comes from
		// hpo.fieldsInParallel, else from the ZookeeperSettings value, else Integer.MAX_VALUE, and
		// is passed as maxSimultaneous.
		addFork("SubModel Flow")
				.maxSimultaneous(maxParallelFields)
				.forEach(childFields, field -> subModelFlow(field, work_eval_res_dir));

		// Placed after the per-field fork, so each field's model folder under output/model/ is in
		// place; it receives subModelsJson, fieldsJson and the parser, pre-processor and
		// post-processor settings.
		addTask("Composite Extract", new IeCompositeExtractionPipelineTask.Descriptor()
				.outputFolder("${workingFolder}output/model/")
				.subModelsJson(subModelsJson)
				.compositeAnnotatorClass(compositeAnnotatorClass)
				.outputDir("${workingFolder}output/")
				.modelDir("${workingFolder}output/model/")
				.egid(egid)
				.fields(fieldsJson)
				.documentParser(documentParserString)
				.processorsData(postProcessorsConfiguration)
				.preprocessorConfigurations(preProcessorDescriptions));

		/*
		 * Calculate statistics for all submodels together
		 */
		addTask("Combine avg-results files", StandardTasks.Model.combineSubmodelsResults(subModelsJson, "${workingFolder}output/"));

		// Gets both the parsed fields and the DocumentParser object, with raw statistics
		// calculation switched on.
		addTask("Calculate custom statistics and Post-Process", new CalculateIeStatisticsTask.Descriptor()
				.fields(fields)
				.documentParser(documentParser)
				.inputDir("${workingFolder}input/training-set/")
				.outputDir("${workingFolder}output/")
				.postProcessorsConfiguration(postProcessorsConfiguration)
				.statisticsCalculators(statisticsCalculators)
				.calculateRawStatistics(true)
				.resourcesDir("${workingFolder}output/resources/")
				.evalMetaDataDir("${workingFolder}work/eval/meta-data/"));

		// testFilesDir decides which document set the meta data builder takes as evaluation input.
		addTask("Meta Data Output Builder", new PipelineWrapperTask.Descriptor()
				.pipelineDescriptor(new MetaDataCompositeBuilder.Descriptor("Meta Data Output Builder")
						.testFilesDir(testFilesDir)
						.subModelsJson(subModelsJson)
						.evalMetaDataDir("${workingFolder}work/eval/meta-data/")
						.metaDataHandlers(getParamAsString("paramMetaDataHandlers"))
						.compositeResultAnnotators(getParamAsString("compositeResultAnnotators"))
						.addParam("documentParser", documentParserString)));

		// With post-processors, model results are post-processed, raw per-fold results go to
		// combined-raw-results, and combined-results is rebuilt from the post-processed documents.
		// Without them, per-fold results are combined straight into combined-results. Both
		// branches fill combinedDetailedResultsDir, which the Tableau save and score accuracy fork
		// read.
		if (StringUtils.isNotBlank(postProcessorsConfiguration)) {
			// Reads documents from _model-results and writes to _post-processed-results; the
			// parser object goes in as a task parameter, not as a string.
			addTask("Post-process documents", new PipelineWrapperTask.Descriptor()
					.pipelineDescriptor(new DocumentPostProcessBuilder.Descriptor("Post-process documents")
							.addParam("paramSourceDir", modelResultsDir)
							.addParam("paramTargetDir", postProcessedDocsDir)
							.addParam("fields", fieldsJson)
							.addParam("postProcessors", postProcessorsConfiguration)
							.addParam("resourcesDir", "${workingFolder}output/resources/")
							.addParam("evalMetaDataDir", "${workingFolder}work/eval/meta-data/")
					)
					.parameter("documentParser", documentParser));

			// A separate folder, so raw and post-processed statistics are saved to Tableau under
			// different names.
			final String combinedRawResultsDir = "${workingFolder}work/eval/evaluation-results/combined-raw-results/";
			addTask("Combine raw detailed results", CombineIeDetailedResultsTask.class)
					.addParam("inputFolder", "${workingFolder}work/eval/evaluation-results/")
					.addParam("subModels", subModelsJson)
					.addParam("outputFolder", combinedRawResultsDir);

			addTask("Save Raw Stats To Tableau", StandardTasks.Tableau.saveStatistics(
					"combined-raw-results",
					combinedRawResultsDir,
					buildStepsJson(hyperModelClass)));

			// Pairs the original evaluation documents in testFilesDir with their post-processed
			// versions to produce combined-results.
			addTask("Build Results by Tagged Docs", new ConvertTaggedDocumentsToDocumentResultsTask.Descriptor()
					.inputOriginalFolder(testFilesDir)
					.inputProcessedFolder(postProcessedDocsDir)
					.outputFolder(combinedDetailedResultsDir)
					.subModelsJson(subModelsJson));
		} else {
			addTask("Combine detailed results", CombineIeDetailedResultsTask.class)
					.addParam("inputFolder", "${workingFolder}work/eval/evaluation-results/")
					.addParam("subModels", subModelsJson)
					.addParam("outputFolder", combinedDetailedResultsDir);
		}

		addTask("Save best experiment", StandardTasks.Experiment.saveBest(
				"combined-results",
				"${workingFolder}output/"));
		// Saves the fields parameter into the model folder, next to the per-field model folders.
		addTask("Save fields json to file", new SaveParameterToFileTask.Builder()
				.parameterName("fields")
				.outputFile("${workingFolder}output/model/fields.json")
				.build());

		// Reads the combined-results folder filled by either branch above, with storeScoreAccuracy
		// set to "true".
		addTask("Save Stats To Tableau", StandardTasks.Tableau.saveStatistics(
				"combined-results",
				"${workingFolder}work/eval/evaluation-results/combined-results/",
				buildStepsJson(hyperModelClass))
				.parameter("storeScoreAccuracy", "true"));

		// A second fork over the child fields, with no maxSimultaneous setting; each branch reads
		// <fieldCode>.csv from combined-results, so it must follow the combine tasks above.
		addFork("Train Score Accuracy SubModel Flow")
				.forEach(childFields, field -> trainScoreAccuracyModelFlow(field, "${workingFolder}work/eval/evaluation-results/combined-results/", "${workingFolder}output/model/"));

		// Zips the whole evaluation-results tree, including the combined folders, into output
		// before the work folders are deleted below.
		addTask("Zip detailed results", StandardTasks.FileUtil.zipDir(
				"${workingFolder}work/eval/evaluation-results/",
				"${workingFolder}output/" + "evaluation-results.zip"
		));

		addTask("Zip model results", StandardTasks.FileUtil.zipDir(
				modelResultsDir,
				"${workingFolder}output/" + "model-results.zip"
		));

		// The post-processed folder is only filled when post-processors are configured, matching
		// the earlier branch.
		if(StringUtils.isNotBlank(postProcessorsConfiguration)) {
			addTask("Zip model post-processed results", StandardTasks.FileUtil.zipDir(
					postProcessedDocsDir,
					"${workingFolder}output/" + "post-processed-results.zip"
			));
		}

		// Only input/resources/lookup/ goes into the model resources, unlike the earlier copy of
		// all of input/resources/ into output/resources/.
		addTask("Copy resources to output dir", StandardTasks.FileUtil.execute(
				FileOperation.COPY_OPTIONAL,
				"${workingFolder}input/resources/" + "lookup/ -> " + "${workingFolder}output/model/resources/" + "lookup/"));

		// Delete input and intermediate data unless running locally
		if (!ExecutionType.LOCAL.name().equals(executionMode)) {
			// The comparison puts the constant first, so a null executionMode counts as non-local
			// and the deletes are still added; removing work/eval/ is why every zip above must
			// come earlier.
			addTask("Clean Input dir", StandardTasks.FileUtil.execute(
					FileOperation.DELETE, "${workingFolder}input/",
					FileOperation.DELETE, "${workingFolder}work/split/",
					FileOperation.DELETE, "${workingFolder}work/training-set-bytag/",
					FileOperation.DELETE, "${workingFolder}work/eval/"
			));
		}
	}

	/**
	 * Pre-eval per-fold sub-flow.
	 */
	private void foldSubflow(String subModel, String configPath, String workPreEvalPerSubModelExperimentPath) {
		// Builds one pre-eval fold iteration: aggregate the fold's training features, train,
		// classify the fold's test features, then summarise field statistics. Task names embed the
		// fold, e.g. for field amount the train task is named "amount: (PE) Train: fold[" plus the
		// foldNum expression plus "]".
		Function<String, String> createFoldTaskName = (taskName) ->
				addPrefix(subModel, taskName) + ": fold[" + expr("foldNum") + "]";

		boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);

		// The experiment path passed in has no trailing slash, so each suffix starts with "/";
		// split/ holds the remapped fold lists and folds/ the per-fold model and detailed results.
		final String workSplitPreEvalPerSubModelExperimentPath = workPreEvalPerSubModelExperimentPath + "/split/";
		final String workFoldsPreEvalPerSubModelExperimentPath = workPreEvalPerSubModelExperimentPath + "/folds/";
		// Model and detailed results both sit under folds/<ComposerDefaultConfig.foldName>/; the
		// train task writes the model folder that the evaluate task then reads, so their order
		// matters.
		final String workModelPerFoldPreEvalPerSubModelExperimentPath =
				workFoldsPreEvalPerSubModelExperimentPath + ComposerDefaultConfig.foldName + "/model/";
		final String workDetailedResultsPerFoldPreEvalPerSubModelExperimentPath =
				workFoldsPreEvalPerSubModelExperimentPath + ComposerDefaultConfig.foldName + "/detailed/";

		// Training
		addTask(createFoldTaskName.apply("(PE) Aggregate/Convert Features"), new AggregateAndConvertFeaturesTask.Descriptor()
				.parameter("experimentConfigurationPath", configPath)
				.featuresFolder(
						workSplitPreEvalPerSubModelExperimentPath + ComposerDefaultConfig.foldName + "/" +
								"trainSet.txt")
				.modelFolder(workModelPerFoldPreEvalPerSubModelExperimentPath)
				.compressFeatures(compressFeatures)
				.experimentId(expr("experimentId"))
		).asClusterJob(withConfig("train.pre-eval.aggregate-fe"), allowSeparateJobs);

		// TrainTask is used directly here with isEvalMode(true) and the experiment's configPath,
		// while later training goes through StandardTasks.Model.train.
		addTask(createFoldTaskName.apply("(PE) Train"),
				new TrainTask.Descriptor()
						.experimentId(expr("experimentId"))
						.modelFolder(workModelPerFoldPreEvalPerSubModelExperimentPath)
						.isEvalMode(true)
						.parameter("experimentConfigurationPath", configPath)
		).asClusterJob(withConfig("train.pre-eval.train"), allowSeparateJobs);

		// Evaluate
		addTask(createFoldTaskName.apply("(PE) Evaluate"),
				new PipelineWrapperTask.Descriptor()
						.pipelineDescriptor(
								new ClassifyBuilder.Descriptor(createFoldTaskName.apply("(PE) Evaluate"))
										.addParam("experimentConfigurationPath", configPath)
										.addParam("featuresFolder",
												workSplitPreEvalPerSubModelExperimentPath + ComposerDefaultConfig.foldName + "/" +
														"testSet.txt")
										.addParam("modelFolder", workModelPerFoldPreEvalPerSubModelExperimentPath)
										.addParam("classifyDetailedResults", expr("experimentId"))
										.addParam("detailedResults",
												workDetailedResultsPerFoldPreEvalPerSubModelExperimentPath)
										.addParam("fieldName", subModel)
										.addParam("foldName", ComposerDefaultConfig.foldName)
						)
		).asClusterJob(withConfig("train.pre-eval.evaluate"), allowSeparateJobs);

		// Calculate field statistics
		addTask(createFoldTaskName.apply("(PE) Aggregate Results"), new CalculateFieldResultsTask.Descriptor()
				.inputFolder(workDetailedResultsPerFoldPreEvalPerSubModelExperimentPath)
				.outputFolder(workFoldsPreEvalPerSubModelExperimentPath + ComposerDefaultConfig.foldName +
						"/results/statistics/")
				.outputFileName("evaluation-results.txt")
		);
	}


	// Builds the whole per-field flow inside a subprocess: check for tagged documents, split, then
	// repeat HPO rounds of experiments until isHpoCompleted is 'true'. After that it evaluates and
	// trains the best experiment, optionally trains a checker model, and creates the extraction
	// pipeline. Paths are built up front as strings; those containing expr("bestExperiment") or
	// expr("experimentId") hold expressions, not values.
	private void subModelFlow(FieldInfo field, String work_eval_res_dir) {
		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
		String subModel = field.getCode();
		String subModelFieldJson = FieldInfoJsonUtils.wrapFieldInfo(field);
		String fieldInfo = GsonUtils.GSON.toJson(field);

		boolean compressFeatures = getParamOrDefault("compressFeatures", DEFAULT_COMPRESS_FEATURE);
		// Thread count for the feature extraction pipelines, default 1.
		Integer threadsNumber = getParamAsInt("threadsNumberLocalRun", 1);
		// Outcome processor for full-eval feature extraction and the production pipeline,
		// defaulting to SequenceOfBIESOTagsProcessor; checker evaluation uses
		// SequenceOfCheckerTagsProcessor instead.
		String sequenceOfOutcomePostProcessor = getParamOrDefault("sequenceOfOutcomeProcessorClassName",
				SequenceOfBIESOTagsProcessor.class.getName());

		// Full-eval split folder for this field: the hold-out split writes into it as both of its
		// last two targets, otherwise the (FE) CV split writes into it.
		String splitFolderForSubmodel = "${workingFolder}work/split/full-eval/" + subModel + "/";

		// Each count comes from ModelConfigurationUtils given params and the matching parameter,
		// which defaults to 5.
		int numFoldsForPreEval = ModelConfigurationUtils.numFoldsForPreEval(params, getParamAsInt("preEvalNumFolds", DEFAULT_NUM_FOLDS_PRE_EVAL));
		int numFoldsForFullEval = ModelConfigurationUtils.numFoldsForFullEval(params, getParamAsInt("fullEvalNumFolds", DEFAULT_NUM_FOLDS_FULL_EVAL));
		boolean hpoEnabled = ModelConfigurationUtils.isHpoEnabled(configuration);

		// If pre-eval train set uses full training set
		boolean useFullTrainSetForPreEval = getParamOrDefault("useFullTrainSetForPreeval", false);
		/*
		 * By default AutoML skips training of models for fields that have no tagged fields in training set
		 * If this is set to false, AutoML will try to train models even if there is no tags in training set
		 */
		boolean skipDocumentsWithoutTag = getParamOrDefault("skipDocumentsWithoutTag", true);
		// With the default true, field amount trains on training-set-bytag/amount, otherwise every
		// field uses training-set-bytag/_all. Only the cross-validation splits use this path; the
		// hold-out split reads training-set-bytag/<subModel>/ directly.
		String trainingSetForSubmodel = "${workingFolder}work/training-set-bytag/" + (skipDocumentsWithoutTag ? subModel : "_all");

		String outputModelDir = "${workingFolder}output/model/";
		String outputPerModelDir = "${workingFolder}output/model/" + subModel + "/";

		// Pre-eval folder for this field; HPO tasks get it as workingDir, and each experiment
		// works under work/pre-eval/<field>/<experimentId>.
		String subModelWorkingDir = "${workingFolder}work/pre-eval/" + subModel + "/";

		String workPerTagSplitDir = "${workingFolder}work/split/per-tag/";
		String subModelWorkPerTagSplitDir = workPerTagSplitDir + subModel + "/";

		// Full-eval folder of the chosen experiment; it and every path derived from it are only
		// used by tasks in the branch taken once HPO is complete.
		String work_eval_dir = "${workingFolder}work/eval/" + subModel + "/" +
				expr("bestExperiment") + "/";
		String work_eval_config_dir = work_eval_dir + "config/";
		String work_eval_features = work_eval_dir + "features/";
		// List of all files in the full-eval split, the input for full-eval feature extraction.
		String submodelFullTrainingSet = splitFolderForSubmodel + "all-files.txt";
		// Final language models go into the field's output model folder; pre-eval ones go to
		// work/pre-eval/<field>/languageModel/, held in languageModelFolder below.
		String work_eval_langModelDir = "${workingFolder}output/model/" + subModel + "/languageModel/";
		String hpoConfigStoreDir = "${workingFolder}work/.hpo_params/";

		// Null when historicalPerSubmodelData is unset, which leaves out the per-field historical
		// data task.
		String historicalDataConf = getParamAsString("historicalPerSubmodelData");
		String work_eval_res_dir_perModel = work_eval_res_dir + subModel + "/";
		String work_eval_folds_dir = work_eval_dir + "folds/";
		String work_eval_split_fe_dir = work_eval_dir + "split-fe/";
		String sourceAvgResults = work_eval_dir + "avg-evaluation-results.txt";
		// Deleted in production when HPO is enabled; without HPO the whole pre-eval folder of the
		// field is deleted instead.
		String workPreEvalBest = subModelWorkingDir + expr("bestExperiment") + "/";

		// Process variable name joined from fieldTagsExist and the field code; the choice below
		// tests it and its negation, right after the Check training set task.
		String modelDocsExistsParam = ProcessVariableUtil.join("fieldTagsExist", subModel);
		String languageModelFolder = "${workingFolder}work/pre-eval/" + subModel + "/languageModel/";

		/*
		 *  Eval & Train per subModel process...
		 */
		String subProcessName = "SubModel";
		// Names carry both prefixes, e.g. "SubModel: amount: Check training set", keeping them
		// distinct across parallel field branches.
		Function<String, String> createTaskName = (baseName) -> addPrefixes(baseName, subProcessName, subModel);
		addSubprocess(addPrefix(subProcessName, subModel)).setContextName(subModel).build(() -> {
			addTask(createTaskName.apply("Check training set"), new CheckTrainingSetTask.Descriptor()
					.fieldName(subModel)
					.splitByTagDir("${workingFolder}work/training-set-bytag/")
			);
			// A field without the variable ends in a no-op task; all remaining tasks of this
			// method are built inside the true branch.
			addChoice("Is docs for subModel exists").when("!" + modelDocsExistsParam)
				.build(() -> doNothing("Skip model " + subModel))
				.when(modelDocsExistsParam)
				.build(() -> {

					// Split dataset
					if (testSetExists) {
						// One hold-out split task fills both the per-tag split folder and the
						// full-eval split folder from the field's by-tag documents and the test
						// set, in place of the two cross-validation splits below.
						addTask(createTaskName.apply("(PE)(FE) Hold-out split"),
								StandardTasks.Split.holdOut(
										"${workingFolder}work/training-set-bytag/" + subModel + "/",
										"${workingFolder}input/test-set/",
										subModelWorkPerTagSplitDir,
										splitFolderForSubmodel,
										splitFolderForSubmodel
								)
						);
					} else {
						// Pre-eval folds go to the per-tag split folder with the last argument
						// !useFullTrainSetForPreEval, true by default; full-eval folds go to the
						// full-eval split folder with false.
						addTask(createTaskName.apply("(PE) CV Split"), StandardTasks.Split.crossValidation(
								trainingSetForSubmodel,
								subModelWorkPerTagSplitDir,
								numFoldsForPreEval, !useFullTrainSetForPreEval));
						addTask(createTaskName.apply("(FE) CV Split"), StandardTasks.Split.crossValidation(
								trainingSetForSubmodel,
								splitFolderForSubmodel,
								numFoldsForFullEval, false)
						);
					}

					// hpoId and fieldInfo are defined as local variables for the tasks that follow
					// in this subprocess.
					addTask(createTaskName.apply("Define hpoId var"), DefineLocalVariables.class)
							.addParam("variables", "hpoId")
							.addParam("value", subModel);
					addTask(createTaskName.apply("Define FieldInfo var"), DefineLocalVariables.class)
							.addParam("variables", "fieldInfo")
							.addParam("value", fieldInfo);

					// Pre-eval language models read work/split/per-tag/<field>/all-files.txt,
					// which the split above writes, so this call must stay after the split tasks.
					buildLanguageModelTrainSubflow(languageModelFolder, subModel);
					// The name is kept in a variable because the HPO choice below returns to this
					// task by that exact name; renaming one without the other breaks the loop.
					String taskSelectHpoExperiments = "Select HPO Experiments";
					addTask(addPrefix(subModel, taskSelectHpoExperiments), SelectHpoExperimentsTask
							.descriptor()
							.resourcesDir("${workingFolder}output/resources/")
							.hpoId(subModel)
							.hyperModelClass(hyperModelClass)
							.workingDir(subModelWorkingDir)
							.parameter("fieldInfo", fieldInfo));
					// Start pre-eval phase
					addTask(addPrefix(subModel, "(PE) Setup Folds"), StandardTasks.Fold.setupFoldListVariable(numFoldsForPreEval));
					// Iterates the ids held in <field>__experimentIds, binding each to
					// experimentId; the per-fold loop inside reads the folds variable that "(PE)
					// Setup Folds" was just given numFoldsForPreEval for, e.g. 5.
					addLoop("Run Experiments", subModel + "__experimentIds", "experimentId")
							.setContextName("experiment-" + expr("experimentId"))
							.build(() -> {
									// On error, FailedExperimentHandlingTask runs with the field's
									// pre-eval folder; Create Experiment Results is placed outside
									// this subprocess, so each iteration adds it whether or not
									// the experiment failed.
									addSubprocessWithErrorHandling(addPrefix(subModel, "(PE) Experiment"))
										.build(() -> {
											// No trailing slash: the tasks below and foldSubflow
											// append "/config/", "/features/" and "/split/", and
											// Calc Overall Score appends "/".
											String workPreEvalPerSubModelExperimentPath = "${workingFolder}work/pre-eval/" +
													subModel + "/" + expr("experimentId");
											final String configPath = workPreEvalPerSubModelExperimentPath + "/config/" +
													"parameters.json";

											// Extract features for experiment
											addTask(addPrefix(subModel, "(PE) Feature Extract"), new PipelineWrapperTask.Descriptor()
													.pipelineDescriptor(new FeatureExtractionBuilder.Descriptor(addPrefix(subModel, "(PE) Feature Extract"))
															.addParam("experimentConfigurationPath", configPath)
															.experimentId(expr("experimentId"))
															.trainingSetFolder(subModelWorkPerTagSplitDir + "all-files.txt")
															.feConfigFolder(workPreEvalPerSubModelExperimentPath + "/config/")
															.feOutputFolder(workPreEvalPerSubModelExperimentPath + "/features/")
															.fields(subModelFieldJson)
															.mode(PipelineType.TRAINING.name())
															.languageModelFolder(languageModelFolder)
															.multiDicPath("${workingFolder}input/dictionaries/")
															.resourcesDir("${workingFolder}output/resources/")
															.compressFeatures(compressFeatures)
															.annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
															.numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
															.featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
															.numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
													)
													.threadsNumber(threadsNumber)
											).asClusterJob(withConfig("train.pre-eval.extract-fe"), allowSeparateJobs);

											// Given the per-tag split folder, the experiment's
											// split/ and features/ folders and the .fe extension,
											// this prepares the split/ folder that foldSubflow
											// reads trainSet.txt and testSet.txt from.
											addTask(addPrefix(subModel, "(PE) Remap Split"), StandardTasks.Split.remapInputFilesToFeatureFiles(
													subModelWorkPerTagSplitDir,
													workPreEvalPerSubModelExperimentPath + "/split/",
													workPreEvalPerSubModelExperimentPath + "/features/",
													".fe"
											));

											// Fold tasks run in a loop over folds with foldNum
											// bound; the experiment score is aggregated only after
											// that loop.
											addLoop(addPrefix(subModel, "Per Fold Flow"), "folds", "foldNum")
													.setContextName("fold-" + expr("foldNum"))
													.build(() -> foldSubflow(subModel, configPath, workPreEvalPerSubModelExperimentPath));

											// Calculate experiment statistics
											addTask(addPrefix(subModel, "(PE) Calc Overall Score"), StandardTasks.Experiment.aggregateResults(
													workPreEvalPerSubModelExperimentPath + "/"));
										}).onError(() -> addTask(addPrefix(subModel, "(PE) Failed Experiment Handling"), new FailedExperimentHandlingTask.Descriptor()
												.workingDir(subModelWorkingDir)
										));
									addTask(addPrefix(subModel, "(PE) Create Experiment Results"), CreateExperimentResultTask
											.descriptor()
											.experimentId(expr("experimentId"))
											.hpoId(subModel)
											.hyperModelClass(hyperModelClass)
											.workingDir(subModelWorkingDir)
											.resourcesDir("${workingFolder}output/resources/")
											.parameter("fieldInfo", fieldInfo));
							});
					// Gets the field's working and output folders; the choice below reads
					// isHpoCompleted after it.
					addTask(addPrefix(subModel, "(PE) Check HPO results"), CheckHpoResultsTask.descriptor()
							.hpoParamsDir("${workingFolder}work/.hpo_params/")
							.outputDir(outputPerModelDir)
							.debugMode(true)
							.resourcesDir("${workingFolder}output/resources/")
							.hpoId(subModel)
							.workingDir(subModelWorkingDir)
							.hyperModelClass(hyperModelClass)
							.parameter("fieldInfo", fieldInfo));
					// 'false' jumps back to Select HPO Experiments for another round and 'true'
					// continues to full evaluation; the tests compare against the strings 'false'
					// and 'true'.
					addChoice(addPrefix(subModel, "Is HPO completed"))
							.when("isHpoCompleted == 'false'")
							.returnTo(addPrefix(subModel, taskSelectHpoExperiments))
							.when("isHpoCompleted == 'true'").build(() -> {
										// Reads best-experiment.txt from the field's output
										// folder, the same folder CheckHpoResultsTask was given as
										// outputDir.
										addTask(addPrefix(subModel, "Load best experiment info"), new LoadHpoResutlsTask.Descriptor()
												.bestExperimentFile(outputPerModelDir + "best-experiment.txt")
												.workingDir(subModelWorkingDir));
										// Language models are built again for the final model,
										// into the output model folder, apart from the pre-eval
										// ones.
										buildLanguageModelTrainSubflow(work_eval_langModelDir, subModel);
										addTask(createTaskName.apply("Save best experiment params"), StandardTasks.Experiment.saveParams(
												work_eval_config_dir + "parameters.json"));
										// Best experiment config and HPO scores are copied from
										// the field's pre-eval folder to the output hpo folders.
										addTask(createTaskName.apply("Copy best experiment params"), StandardTasks.FileUtil.execute(
												FileOperation.COPY_OPTIONAL,
												new StringBuilder(subModelWorkingDir)
														.append("best-experiment.config")
														.append(" -> ").append(ComposerDefaultConfig.output_hpoConfig_perModel_dir)
														.append("best-experiment.config").toString()));
										addTask(createTaskName.apply("Copy hpo-results"), StandardTasks.FileUtil.execute(
												FileOperation.COPY_OPTIONAL,
												new StringBuilder(subModelWorkingDir)
														.append("scores.csv").append("->")
														.append("${workingFolder}output/hpo/").append(subModel).append("/")
														.append("scores.csv").toString()));

										if (historicalDataConf != null) {
											// Per-field lookup data goes under
											// output/resources/lookup/<field>/, beside the shared
											// lookup gathered in mainFlow.
											addTask(createTaskName.apply("(FE) Gather submodel's historical data"), HistoricalDataTask.class)
													.addParam("inputDir", "${workingFolder}input/training-set/")
													.addParam("historicalPath", "${workingFolder}output/resources/lookup/" + subModel + "/")
													.addParam("configuration", historicalDataConf);
										}

										addTask(createTaskName.apply("Copy resources to output"), CopyOutputResourcesTask.class)
												.addParam("outputPath", ComposerDefaultConfig.output_perModel_dir);
										// Runs once for the best experiment over all files of the
										// full-eval split, writing the features folder that the
										// remap and full training read.
										addTask(createTaskName.apply("(FE) Feature Extract"), new PipelineWrapperTask.Descriptor()
												.pipelineDescriptor(new FeatureExtractionBuilder.Descriptor(createTaskName.apply("(FE) Feature Extract"))
														.experimentId(expr("bestExperiment"))
														.trainingSetFolder(submodelFullTrainingSet)
														.feConfigFolder(work_eval_config_dir)
														.feOutputFolder(work_eval_features)
														.metaDataFolder(ComposerDefaultConfig.work_eval_meta_data_sub_model)
														.fields(subModelFieldJson)
														.mode(PipelineType.TRAINING.name())
														.sequenceOfOutcomeProcessorClassName(sequenceOfOutcomePostProcessor)
														.languageModelFolder(work_eval_langModelDir)
														.metaDataHandlers(getParamAsString("paramMetaDataHandlers", null))
														.resourcesDir("${workingFolder}output/resources/")
														.annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
														.numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
														.featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
														.numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan"))
														.compressFeatures(compressFeatures)
														.logFePerformanceStatistics(true)

												)
												.threadsNumber(threadsNumber)
										).asClusterJob(withConfig("train.full-eval.extract-fe"), allowSeparateJobs);

										// Produces split-fe/, whose fold<N>/trainSet.txt and
										// testSet.txt fullEvalSubflow reads.
										addTask(createTaskName.apply("(FE) Remap Split"), StandardTasks.Split.remapInputFilesToFeatureFiles(
												splitFolderForSubmodel,
												work_eval_split_fe_dir,
												work_eval_features,
												".fe"
										));

										// Train & Evaluate based on folds
										addTask(createTaskName.apply("(FE) Setup Folds"), StandardTasks.Fold.setupFoldListVariable(numFoldsForFullEval));
										// Without a test set, full eval and full train run as
										// parallel branches. With one, full train reuses the fold
										// model, so it runs after full eval. Both take paths under
										// the same best-experiment work folder.
										if (testSetExists) {
											fullEvalSubflow(subModel, work_eval_dir, work_eval_res_dir_perModel, work_eval_folds_dir);
											fullTrainModelSubflow(subModel, work_eval_features, work_eval_folds_dir);
										} else {
											addFork(addPrefix(subModel, "Full Train + Eval"))
													.build(() -> fullEvalSubflow(subModel, work_eval_dir, work_eval_res_dir_perModel, work_eval_folds_dir))
													.build(() -> fullTrainModelSubflow(subModel, work_eval_features, work_eval_folds_dir));
										}

										// The checker model is trained only when the field enables
										// it and the configuration uses liblinear, and it is
										// placed after both full-eval and full-train.
										if (FieldInfoUtils.isCheckerModelEnabled(field) && ComposerUtil.isLiblinearUsedInConfiguraiton(configuration)) {
											trainCheckerModelFlow(field);
										}
										// The production pipeline always gets the checker-model
										// folder path, whether or not a checker model was trained
										// above.
										productionExtractionPipelineSubflow(subModel, sequenceOfOutcomePostProcessor);
										// The copy and move read from the best-experiment folder
										// under work/eval/<field>/, so they precede the
										// production-only delete of that folder at the end.
										// Deletes marked PRODUCTION or DEBUG carry that
										// ExecutionProfile; the rest, such as the liblinear and vw
										// files in the model jar folder, carry none.
										addTask(createTaskName.apply("CleanUpAndCopy avg-evaluation-results.txt"), StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
												.addCommand(FileOperation.COPY, work_eval_config_dir + " -> " + ComposerDefaultConfig.output_perModel_config_dir)
												.addCommand(FileOperation.MOVE, sourceAvgResults + " -> " + outputPerModelDir + "avg-evaluation-results.txt")
												.addCommand(FileOperation.DELETE, hpoEnabled ? workPreEvalBest : subModelWorkingDir, ExecutionProfile.PRODUCTION)
												.addCommand(FileOperation.DELETE, work_eval_folds_dir, ExecutionProfile.DEBUG)
												.addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "training-data.liblinear")
												.addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "model.liblinear")
												.addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "training-data.vw")
												.addCommand(FileOperation.DELETE, ComposerDefaultConfig.output_perModel_modelJar_dir + "model.vw")
												.addCommand(FileOperation.DELETE, ComposerDefaultConfig.work_eval_meta_data_sub_model + "Replacer/")
												.addCommand(FileOperation.DELETE, "${workingFolder}work/eval/" + subModel + "/", ExecutionProfile.PRODUCTION)
										.build()));
									});
				});
			});
	}

	/**
	 * Overridable extension point for composing custom historical data tasks.
	 */
	protected void historicalTaskExtensionPoint(HistoricalTaskConfigurationContext configurationContext) {
	}

	/**
	 * Sub composer best experiment Full Eval sub-flow.
	 */
	private void fullEvalSubflow(String subModel, String work_eval_dir, String work_eval_res_dir_perModel, String work_eval_folds_dir) throws Exception {
		// Trains and scores the best experiment once per full-eval fold, then aggregates the fold
		// results in work_eval_dir and saves them to Tableau; the loop reads the folds variable
		// that the caller set up for numFoldsForFullEval folds.
		boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
		// Per-fold results go to <results>/<field>/fold<N>/, inside the evaluation-results root
		// that the combine tasks in mainFlow read.
		String work_eval_res_fold_dir = work_eval_res_dir_perModel + "fold" + expr("foldNum") + "/";
		String work_eval_fold_dir = work_eval_folds_dir + "fold" + expr("foldNum") + "/";
		String work_eval_fold_model_dir = work_eval_fold_dir + "model/";
		String work_eval_outcomes_dir = work_eval_dir + "outcomes/";
		// The train and test lists come from split-fe/, which the (FE) Remap Split task fills.
		String work_eval_featureSplit_trainSet = work_eval_dir + "split-fe/fold${foldNum}/" + "trainSet.txt";
		String work_eval_featureSplit_testSet = work_eval_dir + "split-fe/fold${foldNum}/" + "testSet.txt";
		addLoop("Full Eval Per Fold", "folds", "foldNum").setContextName("fold-" + expr("foldNum")).build(() -> {
			addTask(addPrefix(subModel, "(FE) Aggregate/Convert Features"), new AggregateAndConvertFeaturesTask.Descriptor()
							.featuresFolder(work_eval_featureSplit_trainSet)
							.modelFolder(work_eval_fold_model_dir)
							.compressFeatures(compressFeatures)
							.experimentId(expr("bestExperiment"))
			)
			.asClusterJob(withConfig("train.full-eval.aggregate-fe"), allowSeparateJobs);

			// Each fold model is trained into its own fold<N>/model/; with a test set,
			// fullTrainModelSubflow later moves fold1/model/ into the output model jar folder.
			addTask(addPrefix(subModel, "(FE) Train"), StandardTasks.Model.train(expr("bestExperiment"),
					work_eval_fold_model_dir, false))
					.asClusterJob(withConfig("train.full-eval.train"), allowSeparateJobs);

			// Evaluate model on test set
			addTask(addPrefix(subModel, "(FE) Evaluate"), new PipelineWrapperTask.Descriptor()
					.pipelineDescriptor(
							new ClassifyBuilder.Descriptor(addPrefix(subModel, "(FE) Evaluate"))
									.addParam("featuresFolder", work_eval_featureSplit_testSet)
									.addParam("modelFolder", work_eval_fold_model_dir)
									.addParam("metaDataFolder", ComposerDefaultConfig.work_eval_meta_data_sub_model)
									.addParam("classifyDetailedResults", expr("bestExperiment"))
									.addParam("detailedResults", work_eval_res_fold_dir)
									.addParam("fieldName", subModel)
									.addParam("outcomesFolder", work_eval_outcomes_dir)
									.addParam("foldName", ComposerDefaultConfig.foldName)
					)
			).asClusterJob(withConfig("train.full-eval.evaluate"), allowSeparateJobs);

			// Summarises this fold's detailed results into
			// fold<N>/evaluation-results/evaluation-results.txt.
			addTask(addPrefix(subModel, "Aggregate Results"), new CalculateFieldResultsTask.Descriptor()
					.inputFolder(work_eval_res_fold_dir)
					.outputFolder(work_eval_fold_dir + "evaluation-results/")
					.outputFileName("evaluation-results.txt")
			);
		});

		// Placed after the loop, over the best experiment's folder; the cleanup in subModelFlow
		// later moves avg-evaluation-results.txt out of that same folder.
		addTask(addPrefix(subModel, "(FE) Calc Overall Score"), StandardTasks.Experiment.aggregateResults(work_eval_dir));

		// Saved under the field code, with the best experiment's parameters.json, which
		// subModelFlow writes before calling this.
		addTask(addPrefix(subModel, "Save Stats To Tableau"), StandardTasks.Tableau.saveStatistics(
				subModel,
				work_eval_res_dir_perModel,
				buildStepsJson(hyperModelClass),
				work_eval_dir + "config/" + "parameters.json"));
	}

	// Trains one field's score accuracy model from <combined>/<code>.csv into <model>/<code>/; the
	// task name includes the code, so each fork branch gets a distinct name.
	private void trainScoreAccuracyModelFlow(FieldInfo field, String combined_results_dir, String output_model_dir) {
		String fieldCode = field.getCode();
		addTask("Train Score Accuracy Model for " + fieldCode + " SubModel",
				new TrainScoreAccuracyModelTask.Descriptor()
						.inputFile(combined_results_dir + fieldCode + ".csv")
						.outputFolder(output_model_dir + fieldCode + "/")
		);
	}

	// Trains and cross-validates a checker model for one field inside an error-handled subprocess
	// whose error branch is a no-op task. Most paths come from ComposerDefaultConfig, and training
	// only proceeds when the process variable joined from the field code and checkerModelEnabled
	// is set.
	private void trainCheckerModelFlow(FieldInfo field) {
		final String subModel = field.getCode();
		addSubprocessWithErrorHandling(addPrefix(subModel, "CheckerModel subProcess with error handling")).build(() -> {
			addTask(addPrefix(subModel, "(ChM) Remap feature file names for Checker Model"),
					new RemapFeatureFileNamesForCheckerModelTask.Descriptor()
							.checkerSplitFolder(ComposerDefaultConfig.unified_files_split)
							.checkerUnifiedFolder(ComposerDefaultConfig.unified_dir)
							.featuresSplitFolder(ComposerDefaultConfig.features_split_fe_dir)
			);

			// Builds checker training data from the eval folder, feature list and outcomes folder
			// into the unified folder, right before the choice on checkerModelEnabled.
			addTask(addPrefix(subModel, "(ChM) Prepare Checker Model training data"), new PrepareDataSetForCheckerModelTask
					.Descriptor()
					.fieldName(subModel)
					.evalFolder("${workingFolder}work/eval/")
					.featuresFilesList(ComposerDefaultConfig.features_all)
					.outcomesFolder(ComposerDefaultConfig.work_eval_submodel_outcomes_dir)
					.outputFolder(ComposerDefaultConfig.unified_dir)
			);

			String checkerModelValid = ProcessVariableUtil.join(subModel, "checkerModelEnabled");
			addChoice("Is data set valid for subModel (checker model)")
				.when("!" + checkerModelValid)
					.build(() -> doNothing("Skip checker (no data)" + subModel))
				.when(checkerModelValid)
					.build(() -> {

					// The kept model is the one trained here on all unified data; the cleanup at
					// the end moves files only from checker_model_dir, not from the per-fold model
					// folder.
					addTask(addPrefix(subModel, "(ChM) Aggregate and Convert Checker Model data"), new AggregateAndConvertFeaturesTask.Descriptor()
							.featuresFolder(ComposerDefaultConfig.unified_split_all)
							.modelFolder(ComposerDefaultConfig.checker_model_dir)
					);

					// Uses the checker default train arguments and the same cluster job profile as
					// full-eval training.
					addTask(addPrefix(subModel, "(ChM) Train Checker Model"), StandardTasks.Model.train(expr("bestExperiment"),
							ComposerDefaultConfig.checker_model_dir, CheckerConstants.CHECKER_MODEL_DEFAULT_TRAIN_ARGUMENTS, false))
							.asClusterJob(withConfig("train.full-eval.train"), allowSeparateJobs);

					// Serialized once, outside the loop, and reused by every fold's evaluation.
					final String checkerModelMetaDataHandler = JsonSerializationUtil.writeObjectToString(new CheckerModelResultMetaDataHandler(subModel));
					// The folds variable here still holds the list that "(FE) Setup Folds" set up
					// for numFoldsForFullEval folds.
					addLoop(addPrefix(subModel, "(ChM) Checker Model Cross-Validation"), "folds", "foldNum").build(() -> {
						addTask(addPrefix(subModel, "(ChM) Per-fold Aggregate and Convert Checker Model data"), new AggregateAndConvertFeaturesTask.Descriptor()
								.featuresFolder(ComposerDefaultConfig.unified_split_per_fold_train_set)
								.modelFolder(ComposerDefaultConfig.checker_per_fold_model_dir)
						);

						addTask(addPrefix(subModel, "(ChM) Per-fold Train Checker Model"), StandardTasks.Model.train(expr("bestExperiment"),
								ComposerDefaultConfig.checker_per_fold_model_dir, CheckerConstants.CHECKER_MODEL_DEFAULT_TRAIN_ARGUMENTS, false))
								.asClusterJob(withConfig("train.full-eval.train"), allowSeparateJobs);

						// keepOnlyHighestScored is the string "false", and the checker tag
						// processor stands in for the field's outcome processor in this
						// evaluation.
						addTask(addPrefix(subModel, "(ChM) Eval Checker Model"), new PipelineWrapperTask.Descriptor()
								.pipelineDescriptor(
										new ClassifyBuilder.Descriptor(addPrefix(subModel, "(ChM) Eval Checker Model"))
												.addParam("modelFolder", ComposerDefaultConfig.checker_per_fold_model_dir)
												.addParam("featuresFolder", ComposerDefaultConfig.unified_split_per_fold_test_set)
												.addParam("keepOnlyHighestScored", Boolean.FALSE.toString())
												.addParam("sequenceOfOutcomeProcessorClassName", SequenceOfCheckerTagsProcessor.class.getName())
												.addParam("fieldName", subModel)
												.addParam("foldName", ComposerDefaultConfig.foldName)
												.addParam("detailedResults", ComposerDefaultConfig.checker_per_fold_results_dir)
												.addParam("metaDataFolder", ComposerDefaultConfig.checker_meta_data_dir)
												.addParam("paramMetaDataHandler", checkerModelMetaDataHandler)
								)
						);

						addTask(addPrefix(subModel, "(ChM) Aggregate Results"), new SimpleEvaluationResultsTask.Descriptor()
								.inputFolder(ComposerDefaultConfig.checker_per_fold_results_dir)
								.outputFolder(ComposerDefaultConfig.checker_per_fold_dir + "evaluation-results/")
						);
					});

					// Statistics over the checker folds folder are computed and then checked
					// against the field before any file is moved.
					addTask(addPrefix(subModel, "(ChM) Checker Model Calc Overall Score"), CalculateCrossValidationStatisticsTask.class)
							.addParam("experimentWorkingDirectory", ComposerDefaultConfig.checker_folds_dir);

					addTask(addPrefix(subModel, "Validate Checker Model Statistics"), new CheckerModelStatisticsValidationTask.Descriptor()
							.field(field)
							.evaluationResultsFile(ComposerDefaultConfig.checker_folds_dir + "avg-evaluation-results.txt")
					);

					// Moves the model, outcome lookup, train parameters and averaged results into
					// <perModel>/checker-model/, the folder productionExtractionPipelineSubflow
					// hands to the extraction pipeline.
					addTask(addPrefix(subModel, "(ChM) CleanUpAndCopy"), StandardTasks.FileUtil.execute(FileUtilTask.commandBuilder()
							.addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "model.jar->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/model.jar")
							.addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "outcome-lookup.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "outcome-lookup.txt")
							.addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_model_dir + "train_params.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "train_params.txt")
							.addCommand(FileOperation.MOVE, ComposerDefaultConfig.checker_folds_dir + "avg-evaluation-results.txt" + "->" + ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/" + "avg-evaluation-results.txt")
					.build())
					);
				});
		}).onError(() -> doNothing(addPrefix(subModel, "(ChM) Failed Training Handling")));
	}

	// Produces the field's final model jar folder. With a test set it moves fold1's full-eval
	// model there; otherwise it aggregates all best-experiment features and trains on them.
	// testSetExists is read again from params rather than passed in.
	private void fullTrainModelSubflow(String subModel, String work_eval_features, String work_eval_folds_dir) {
		boolean testSetExists = ModelConfigurationUtils.testSetExists(params);
		boolean compressFeatures = getParamAsBool("compressFeatures", DEFAULT_COMPRESS_FEATURE);
		if (testSetExists) {
			// Move model from first fold to output
			addTask(addPrefix(subModel, "Move model to output"),
					StandardTasks.FileUtil.execute(FileOperation.MOVE, work_eval_folds_dir + "fold1/model/ -> " + ComposerDefaultConfig.output_perModel_modelJar_dir));
		} else {
			// Uses all full-eval features rather than a fold split, and writes straight into the
			// output model jar folder.
			addTask(addPrefix(subModel, "(FT) Aggregate And Convert Features"), new AggregateAndConvertFeaturesTask.Descriptor()
							.featuresFolder(work_eval_features)
							.modelFolder(ComposerDefaultConfig.output_perModel_modelJar_dir)
							.compressFeatures(compressFeatures)
							.experimentId(expr("bestExperiment"))
			)
			.asClusterJob(withConfig("train.full-train.aggregate-fe"), allowSeparateJobs);

			addTask(addPrefix(subModel, "(FT) Train"),
					StandardTasks.Model.train(expr("bestExperiment"),
							ComposerDefaultConfig.output_perModel_modelJar_dir, false))
					.asClusterJob(withConfig("train.full-train.train"), allowSeparateJobs);
		}
	}

	// Copies dictionaries into the field's output folder, creates the field's extraction pipeline
	// with the outcome processor and timeout settings, then prints its meta information.
	private void productionExtractionPipelineSubflow(String subModel, String sequenceOfOutcomePostProcessor) {
		addTask(addPrefix(subModel, "CopyDictionary"), StandardTasks.FileUtil.execute(
				FileOperation.COPY_OPTIONAL, "${workingFolder}input/dictionaries/" + " -> " + ComposerDefaultConfig.output_perModel_dictionaries_dir));
		// The same four timeout parameters given to feature extraction are passed here, read from
		// params as Integers.
		addTask(addPrefix(subModel, "Extraction Pipeline Creation"), new IeCreateExtractionPipelineTask.Descriptor()
				.outputFolder(ComposerDefaultConfig.output_perModel_dir)
				.egid(egid)
				.sequenceOfOutcomePostProcessor(sequenceOfOutcomePostProcessor)
				.annotatorTimeLimit(getParamAsInteger("annotatorTimeLimit"))
				.numberOfAnnotatorTimeoutsToBan(getParamAsInteger("numberOfAnnotatorTimeoutsToBan"))
				.featureExtractorTimeLimit(getParamAsInteger("featureExtractorTimeLimit"))
				.checkerModelFolder(ComposerDefaultConfig.output_perModel_dir + "checker-model" + "/")
				.numberOfFeatureExtractorTimeoutsToBan(getParamAsInteger("numberOfFeatureExtractorTimeoutsToBan")));
		addTask(addPrefix(subModel, "Print meta information"), PrintMetaInfoTask.class)
				.addParam("outputFolder", ComposerDefaultConfig.output_perModel_dir);
	}

	// Serializes the value of the first parameter of the first documentParser dimension to JSON;
	// an IOException yields null, which then goes on as the parser string.
	private String getDocumentParserString(IConfigurationsProvider configuration) {
		List<Dimension> dcDimensions = configuration.getDimensions().get("documentParser");

		try {
			return JsonSerializationUtil.writeObjectToString(((Parameter) dcDimensions.get(0).getParameters().get(0)).getValue());
		} catch (IOException e) {
			return null;
		}
	}

	private String buildStepsJson(String hyperModelClass) throws Exception {
		// A one-element list holding the model name from hyperModelClass, the .results.json suffix
		// and the CRF_JSON parser type, so Gson emits a JSON array of one object; every caller
		// passes the composer's hyperModelClass field.
		Iterable<ModelStep> steps = Collections.singletonList(new ModelStep(
				ModelConfigurationUtils.getModelName(hyperModelClass),
				".results.json",
				ParserTypes.CRF_JSON.name()));

		return GsonUtils.GSON.toJson(steps);
	}

	// Adds nothing when the hyper model has no language model feature extractors. Otherwise it
	// adds one fork with a branch per extractor, each composing that extractor's sub-flow onto the
	// root flow from the field's per-tag all-files.txt.
	private void buildLanguageModelTrainSubflow(String languageModelFolder, String subModel) throws Exception {
		Set<ILanguageModelFE<Annotation>> languageModelFEs = ModelConfigurationUtils.getLanguageModelFEs(hyperModelClass, params);
			if (!languageModelFEs.isEmpty()) {
				String inputDir = "${workingFolder}work/split/per-tag/" + subModel + "/" + "all-files.txt";
				ParallelFlowContext lmFoldFlow = addFork("Pre-Eval Fold Language Models");
				for (ILanguageModelFE<Annotation> languageModelFE : languageModelFEs) {
					// Each branch builds its own parameters map, so branches share no map, and the
					// loop variable is captured per iteration.
					lmFoldFlow.build(() -> {
						ISubWorkflowComposer subComposer = languageModelFE.getSubflowComposer();
						Map<String, Object> parameters = new HashMap<>();

						parameters.put("inputDirectory", inputDir);
						parameters.put("outputDirectory", languageModelFolder);
						parameters.put("resourcesDirectory", "${workingFolder}output/resources/");
						// Forwards the allInOneJob entry set in mainFlow, so language model jobs
						// follow the same grouping.
						parameters.put("cluster.job.train.root.allInOneJob", params.get("cluster.job.train.root.allInOneJob"));
						subComposer.initialize(parameters);
						subComposer.composeSubFlow(getRootFlow());
					});
				}
			}
	}

	// Joins with ": ", e.g. addPrefix("amount", "(PE) Train") gives "amount: (PE) Train".
	private String addPrefix(String prefix, String baseStr) {
		return prefix + ": " + baseStr;
	}

	// Prefixes come first in argument order, then the base, e.g. addPrefixes("Check", "SubModel",
	// "amount") gives "SubModel: amount: Check"; with no prefixes the base is returned alone.
	private String addPrefixes(String baseStr, String ... prefixs) {
		StringBuilder sb = new StringBuilder();
		for (String prefix : prefixs) {
			sb.append(prefix).append(": ");
		}
		sb.append(baseStr);
		return sb.toString();
	}

}
