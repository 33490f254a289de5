/*
 * Gathers experiment settings through chained builder calls into a nested WorkflowConfig, then
 * runs the experiment in one of two ways: it stages the inputs in a local working folder and runs
 * a composed BPMN workflow, or it hands the config to a Marathon job executor. runLocally works in
 * a fixed order: check the field codes, resolve the working folder, optionally reset earlier
 * output, copy the training set, test set, metadata and extra resources, build the runtime
 * parameters, then compose the workflow, write it to a file and execute it. runLocally needs init,
 * or the four-argument constructor, to have run first, because only init sets the executor.
 */
package com.dorsadex.nlp.uima.workflow.run;

import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.random.RandomSeed;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.WorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.bpmn.BpmnModelBuilder;
import com.dorsadex.spa.core.workflow.execution.ExecutionService;
import com.dorsadex.spa.core.workflow.execution.ExecutionType;
import com.dorsadex.spa.core.workflow.execution.WorkflowExecutor;
import com.dorsadex.vds.mesos.MesosProperties;
import com.dorsadex.vds.mesos.marathon.runner.MarathonWorkflowJobExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.upload.UploadSpec;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.activiti.engine.ProcessEngine;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.lang3.text.StrSubstitutor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkflowRunner {

	/**
	 * Environment variable with the base directory used to resolve relative training set paths.
	 */
	public static final String NLP_DATA_DIR = "NLP_DATA_DIR";
	/**
	 * Every directory name ends with "/" so that paths can be built by plain string concatenation.
	 */
	public static final String INPUT = "input/";
	public static final String TRAINING_SET = "training-set/";
	public static final String TRAINING_SET_RAW = "training-set-raw/";
	public static final String OUTPUT = "output/";
	public static final String PROCESS = "process/";
	public static final String RESOURCES = "resources/";
	public static final String WORK = "work/";
	public static final String EXPERIMENT = "experiment/";
	public static final String USER_DIR = "user.dir";
	/**
	 * When this is null, runLocally falls back to the user's home plus "/eval/". It may contain
	 * ${...} placeholders, and it must end with "/" because the experiment group id is appended
	 * directly.
	 */
	protected String localWorkingDir = null;
	protected String mesosConfigFile = null;

	private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
	protected WorkflowConfig config;
	/**
	 * Set only by init; runLocally calls it unconditionally.
	 */
	private WorkflowExecutor executor;

	public void init(ExecutionService executionService, ProcessEngine processEngine) {
		this.executor = new WorkflowExecutor(executionService, processEngine);
	}

	/**
	 * Leaves the executor unset, so init must be called before runLocally; runOnMesos does not
	 * need it.
	 */
	public WorkflowRunner(String experimentGroupId, Class<? extends Hypermodel> hyperModelClazz) {
		this.config = new WorkflowConfig(experimentGroupId, hyperModelClazz);
	}

	public WorkflowRunner(String experimentGroupId, Class<? extends Hypermodel> hyperModelClazz, ExecutionService executionService, ProcessEngine processEngine) {
		this.config = new WorkflowConfig(experimentGroupId, hyperModelClazz);
		init(executionService, processEngine);
	}

	/**
	 * Replaces the whole config, so settings made earlier through builder methods on the old
	 * config are dropped.
	 */
	public void setWorkflowConfig(WorkflowConfig config) {
		this.config = config;
	}

	/**
	 * Sets the path of the training set, absolute or relative to the NLP data directory.
	 *
	 * @param trainingSetPath path to the training set
	 * @return this runner
	 */
	public WorkflowRunner withTrainingSet(String trainingSetPath) {
		this.config.trainingSetPath = trainingSetPath;
		return this;
	}

	/**
	 * Sets the path of the training set and the maximum number of its documents uploaded to the
	 * cluster (0 uploads all).
	 *
	 * @param trainingSetPath path to the training set
	 * @param limitNumDocs    maximum number of uploaded training documents
	 * @return this runner
	 */
	public WorkflowRunner withTrainingSet(String trainingSetPath, int limitNumDocs) {
		this.config.limitNumDocs = limitNumDocs;
		return withTrainingSet(trainingSetPath);
	}

	/**
	 * Sets the path of the metadata that will be copied to the experiment input directory.
	 *
	 * @param metadataPath path to the metadata file or folder
	 * @return this runner
	 */
	public WorkflowRunner withMetadata(String metadataPath) {
		this.config.metadataPath = metadataPath;
		return this;
	}

	/**
	 * Sets location of the test-set that will be copied to the experiment input directory.
	 *
	 * @param testSetPath path to the test-set file or folder
	 * @return this runner
	 */
	public WorkflowRunner withTestSet(String testSetPath) {
		// The destination is always "test-set/" under the experiment input directory, and a later
		// call replaces the earlier test set.
		this.config.testSet = new UploadSpec(testSetPath, "test-set/");
		return this;
	}

	public WorkflowRunner withReferenceData(String refDataPath) {
		addAdditionalInput(refDataPath, "ref-data/");
		return this;
	}

	public WorkflowRunner withDictionaries(String dictionaries) {
		addAdditionalInput(dictionaries, "dictionaries/");
		return this;
	}

	public WorkflowRunner withCorrections(String refDataPath) {
		addAdditionalInput(refDataPath, "corrections/");
		return this;
	}

	/**
	 * Adds location of an additional resource to copy to the experiment input resources directory.
	 *
	 * @param additionalResourcePath path to the resource
	 * @param destinationSubDir      sub directory of the resources directory
	 * @return this runner
	 */
	public WorkflowRunner addAdditionalInput(String additionalResourcePath, String destinationSubDir) {
		// Normalises the sub-directory name so that "ref-data" and "ref-data/" map to the same
		// destination. Inputs accumulate in call order, and duplicates are kept.
		if (!destinationSubDir.endsWith("/"))
			destinationSubDir = destinationSubDir + "/";
		this.config.additionalInputs.add(new UploadSpec(additionalResourcePath, destinationSubDir));
		return this;
	}

	public WorkflowRunner useLocalWorkingDir(String localWorkingDir) {
		this.localWorkingDir = localWorkingDir;
		return this;
	}

	public WorkflowRunner uploadLibs() {
		this.config.uploadLibs = true;
		return this;
	}

	public WorkflowRunner resetProcess() {
		this.config.resetProcess = true;
		return this;
	}

	public WorkflowRunner asUser(String userName) {
		// Sets a JVM-wide system property, so it affects everything else running in the same
		// process.
		System.setProperty("user.name", userName);
		return this;
	}

	/**
	 * Stores the caller's map by reference and replaces the previous one, so a seed already added
	 * by withFixedSeed is lost. The map must also be mutable for a later withFixedSeed call.
	 */
	public WorkflowRunner withParameters(Map<String, Object> parameters) {
		this.config.parameters = parameters;
		return this;
	}

	public WorkflowRunner withMesosConfig(String mesosConfigFile) {
		this.mesosConfigFile = mesosConfigFile;
		return this;
	}

	/**
	 * Fixes the random seed: tasks read it from the "randomSeed" parameter, library code from the
	 * system property of the same name.
	 */
	public WorkflowRunner withFixedSeed(long seed) {
		// Writes into the current parameters map, so call this after withParameters.
		this.config.parameters.put(RandomSeed.PROPERTY_RANDOM_SEED, seed);
		System.setProperty(RandomSeed.PROPERTY_RANDOM_SEED, String.valueOf(seed));
		return this;
	}

	public WorkflowRunner withPreparedTrainingSet() {
		config.trainingSetPrepared = true;
		return this;
	}

	public void runLocally() throws Exception {
		validateParameters();
		if (localWorkingDir == null) {
			localWorkingDir = System.getProperty("user.home") + "/eval/";
		}
		// Placeholders resolve against environment variables and system properties, for example
		// "${HOME}/runs/".
		localWorkingDir = resolvePlaceholder(localWorkingDir);

		// With "/home/u/eval/" and group "exp1", the training files go to
		// "/home/u/eval/exp1/input/training-set/" and output to "/home/u/eval/exp1/output/".
		String experimentWorkingFolder = localWorkingDir + config.experimentGroupId + "/";
		String experimentInputDir = experimentWorkingFolder + INPUT;
		String experimentInputResourcesDir = experimentWorkingFolder + INPUT + RESOURCES;
		String trainingSetFolderPath = experimentInputDir + TRAINING_SET;
		String trainingSetRawFolderPath = experimentInputDir + TRAINING_SET_RAW;
		String experimentOutputDir = experimentWorkingFolder + OUTPUT;
		// Runs before any copying, so a reset clears earlier work and output while the input
		// folders are cleaned separately below.
		resetProcess(experimentWorkingFolder);
		config.trainingSetPath = resolvePlaceholder(config.trainingSetPath);
		// Instantiated reflectively, so the hypermodel class needs an accessible no-argument
		// constructor.
		Hypermodel hypermodel = config.hyperModelClass.newInstance();
		if (config.trainingSetPath != null) {
			// A prepared training set is not copied; whatever already sits in the training-set
			// folder is used as it is.
			if (!config.trainingSetPrepared) {
				// Relative training set paths resolve against the NLP_DATA_DIR environment
				// variable, or against the process working directory when that variable is unset.
				String baseTrainingSetDir = MoreObjects.firstNonNull(System.getenv(NLP_DATA_DIR), System.getProperty(USER_DIR));
				File trainingSet = (Paths.get(config.trainingSetPath).isAbsolute()) ?
						new File(config.trainingSetPath) : new File(baseTrainingSetDir, config.trainingSetPath);
				//get folder with all training files
				File trainingSetFolder = new File(trainingSetFolderPath);
				// Cleaning first keeps documents from an earlier run from mixing with the new set.
				if (trainingSetFolder.exists()) {
					FileUtils.cleanDirectory(trainingSetFolder);
				}
				// Grouping hypermodels keep the source directory tree; all others get a flat
				// folder of files.
				if (hypermodel.isGroupingHypermodel()) {
					copyDirectoriesRecursive(trainingSet, trainingSetFolder);
				} else {
					//copy all training files to the folder
					copyFilesRecursive(trainingSet, trainingSetFolder);
				}
			}
		}
		// The raw training folder is emptied on every local run, whatever the training set
		// settings are.
		File trainingSetRawFolder = new File(trainingSetRawFolderPath);
		if (trainingSetRawFolder.exists()) {
			FileUtils.cleanDirectory(trainingSetRawFolder);
		}
		copyTestSet(experimentInputDir);
		copyMetadata(experimentInputDir);
		copyAdditionalInputs(experimentInputResourcesDir);

		// A copy, so runtime keys never leak into the config. The keys below overwrite any user
		// parameter with the same name.
		Map<String, Object> parameters = new HashMap<>(config.parameters);
		parameters.put("experimentInputDir", experimentInputDir);
		parameters.put("trainingSetFolder", trainingSetFolderPath);
		parameters.put("workingFolder", experimentWorkingFolder);
		parameters.put("experimentOutputDir", experimentOutputDir);
		parameters.put("experimentGroupId", config.experimentGroupId);
		parameters.put("hyperModelClass", config.hyperModelClass.getName());
		parameters.put("executionMode", ExecutionType.LOCAL.name());
		// Reads the user's parameters and defaults to PRODUCTION when no profile was given.
		parameters.put("executionProfile", config.parameters.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION));

		File workingDir = new File(experimentWorkingFolder);
		File workflowFile = new File(workingDir, PROCESS + "workflow.bpmn");

		WorkflowComposer workflowComposer = hypermodel.getWorkflowComposer();
		// The composer is initialised with the same parameters before it composes the flow.
		workflowComposer.init(parameters);
		ProcessWorkflow wf = workflowComposer.composeFlow(config.hyperModelClass.getSimpleName(), parameters);

		// The BPMN file is written under process/, and the executor then runs that file with the
		// same parameters.
		BpmnModelBuilder.buildAndWriteToFile(wf, workflowFile);

		executor.runWorkflow(workflowFile, parameters);
	}

	/**
	 * Uploads the inputs to the cluster and submits the root job, which runs the workflow there
	 * (MesosExperimentDriver).
	 */
	public void runOnMesos(MesosProperties mesosProperties) throws Exception {
		// Uses only the config; the local working directory and the executor play no part on this
		// path.
		new MarathonWorkflowJobExecutor(config, mesosProperties).runWorkflow();
	}

	private void resetProcess(String experimentWorkingFolder) {
		if (config.resetProcess) {
			File processDirectory = new File(experimentWorkingFolder + PROCESS);
			if (processDirectory.isDirectory()) {
				// delete process files, keeping anything under a path containing "logs"
				FileUtils.listFiles(processDirectory, FileFileFilter.FILE, new RegexFileFilter("^((?!logs).)*$"))
						.forEach(FileUtils::deleteQuietly);
			}
			// deleteQuietly ignores folders that do not exist, so resetting on a first run is
			// harmless.
			FileUtils.deleteQuietly(new File(experimentWorkingFolder + WORK));
			FileUtils.deleteQuietly(new File(experimentWorkingFolder + OUTPUT));
			FileUtils.deleteQuietly(new File(experimentWorkingFolder + EXPERIMENT));
		}
	}

	private void copyAdditionalInputs(String experimentInputResourcesDir) throws IOException {
		for (UploadSpec uploadSpec : config.additionalInputs) {
			File source = new File(uploadSpec.getSource());
			// The destination is relative to input/resources/, so "dictionaries/" lands in
			// input/resources/dictionaries/. The target is not cleaned first, so files from
			// earlier runs stay beside the new ones.
			File target = new File(experimentInputResourcesDir, uploadSpec.getDestination());
			copy(source, target);
		}
	}

	private void copyTestSet(String experimentInputDir) throws IOException {
		if (config.testSet != null) {
			File source = new File(config.testSet.getSource());
			File target = new File(experimentInputDir, config.testSet.getDestination());
			// Clearing the old test set stops stale documents from being evaluated together with
			// the new ones.
			if (target.exists()) {
				FileUtils.cleanDirectory(target);
			}
			copy(source, target);
		}
	}

	private void copyMetadata(String experimentInputDir) throws IOException {
		if (config.metadataPath != null) {
			File source = new File(config.metadataPath);
			File target = new File(experimentInputDir, "metadata/");
			if (target.exists()) {
				FileUtils.cleanDirectory(target);
			}
			copy(source, target);
		}
	}

	private void copy(File source, File target) throws IOException {
		// A source that is neither a directory nor a file, for example a path that does not exist,
		// is skipped without error.
		if (source.isDirectory()) {
			FileUtils.copyDirectory(source, target);
		} else if (source.isFile()) {
			Files.createDirectories(target.toPath().getParent());
			// A single file is placed inside target, which is treated as a directory, and keeps
			// its name.
			FileUtils.copyFileToDirectory(source, target);
		}
	}

	private void copyFilesRecursive(File inputDirPath, File outputDirPath) {
		// Flattens files from every depth into one folder by name. For a/doc.txt then b/doc.txt,
		// the earlier copy is renamed "b_doc.txt" after the new file's parent, and b's file
		// becomes doc.txt. Copy failures are logged, and the loop continues.
		FileUtils.listFiles(inputDirPath, TrueFileFilter.INSTANCE, TrueFileFilter.INSTANCE).forEach(srcFile -> {
			File destFile = new File(outputDirPath, srcFile.getName());
			if (destFile.exists()) {
				// rename existing destination file
				File destFileRenamed = new File(outputDirPath, srcFile.getParentFile().getName() + "_" + destFile.getName());
				if (destFile.renameTo(destFileRenamed)) {
					logger.warn("Duplicates found. Rename: {} -> {}", srcFile, destFileRenamed);
				}
			}
			try {
				FileUtils.copyFile(srcFile, destFile);
			} catch (IOException e) {
				logger.error("Error during copping file: {} -> {}", srcFile, destFile, e);
			}
		});
	}

	private void copyDirectoriesRecursive(File inputDirPath, File outputDirPath) {
		try {
			FileUtils.copyDirectory(inputDirPath, outputDirPath);
		} catch (IOException e) {
			// Unlike the flat copy, a failure here aborts the run with SdkException.
			throw new SdkException(String.format("Error during copying folders: %s -> %s", inputDirPath, outputDirPath), e);
		}

	}

	protected String resolvePlaceholder(String path) {
		if (path == null) {
			return null;
		}
		// Substitutes only when "${" appears; variables with no value are left in the text
		// unchanged.
		return path.contains("${") ? StrSubstitutor.replace(path, getAllEnvVars()) : path;
	}

	private Map<String, String> getAllEnvVars() {
		// System properties are added after the environment, so a property overrides an
		// environment variable with the same name.
		Map<String, String> varsMap = new HashMap<>(System.getenv());
		System.getProperties().forEach((key, value) -> varsMap.put(((String) key), ((String) value)));
		return varsMap;
	}

	private void validateParameters() {
		// The "fields" parameter must be a JSON string; when it is absent, no check is done.
		String fieldJson = (String) config.getParameters().get("fields");
		if (fieldJson != null) {
			List<String> allFieldCodes = FieldInfoUtils.getAllFieldCodes(FieldInfoJsonUtils.fromJson(fieldJson));
			// Keeps codes that occur more than once, so [a, b, a] yields {a}. Any duplicate stops
			// the run before any file is touched.
			Set<String> duplicateTags = allFieldCodes.stream().filter(field -> Collections.frequency(allFieldCodes, field) > 1)
					.collect(Collectors.toSet());

			if (!duplicateTags.isEmpty()) {
				throw new IllegalArgumentException("Duplicate tags in answers: " + duplicateTags);
			}
		}
	}

	/**
	 * A mutable settings holder that the runner fills in and that runOnMesos passes on to the
	 * Marathon executor.
	 */
	public static class WorkflowConfig {

		private String experimentGroupId;
		private Class<? extends Hypermodel> hyperModelClass;
		private String trainingSetPath;
		private String metadataPath;
		private boolean uploadLibs = false;
		private boolean resetProcess = false;
		private boolean trainingSetPrepared = false;
		/**
		 * Final and only ever appended to, so additional inputs cannot be removed once added.
		 */
		private final List<UploadSpec> additionalInputs = new ArrayList<>();
		private UploadSpec testSet;
		private Map<String, Object> parameters = Maps.newHashMap();
		/**
		 * 0 means no limit on uploaded training documents.
		 */
		private int limitNumDocs = 0;
		/**
		 * Fixed defaults for the root job; this class offers no setter for them.
		 */
		private int rootJobMemory = 2048;
		private double rootJobCpu = 1.0;

		public WorkflowConfig(
				String experimentGroupId,
				Class<? extends Hypermodel> hyperModelClass) {

			this.experimentGroupId = experimentGroupId;
			this.hyperModelClass = hyperModelClass;
		}

		public String getExperimentGroupId() {
			return experimentGroupId;
		}

		public Class<? extends Hypermodel> getHyperModelClass() {
			return hyperModelClass;
		}

		public Map<String, Object> getParameters() {
			return parameters;
		}

		public String getTrainingSetPath() {
			return trainingSetPath;
		}

		public boolean isResetProcess() {
			return resetProcess;
		}

		public List<UploadSpec> getAdditionalInputs() {
			return additionalInputs;
		}

		public boolean isUploadLibs() {
			return uploadLibs;
		}

		/**
		 * Maximum number of training documents uploaded to the cluster; 0 uploads all.
		 */
		public int getLimitNumDocs() {
			return limitNumDocs;
		}

		public int getRootJobMemory() {
			return rootJobMemory;
		}

		public double getRootJobCpu() {
			return rootJobCpu;
		}

		public UploadSpec getTestSet() {
			return testSet;
		}
	}
}
