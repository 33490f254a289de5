/*
 * Trains every language-model feature extractor named in the experiment configuration, each in its
 * own subprocess, and can resume after the launcher itself restarts. The execute method picks out
 * the extractors, clones each one with the task parameters, and passes the copy to startLmTrain.
 * startLmTrain skips models that are already trained. It then looks in an index file in the
 * language model folder for a record of an earlier subprocess, waits for that subprocess if it is
 * still active, and carries its attempt count forward. executeSubProcess holds a lock on the model
 * output path and keeps launching subprocesses, recording each one in the index file first, until
 * the model is trained or the retry limit is passed.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.fe.adapter.FeatureExtractorAdapter;
import com.dorsadex.nlp.uima.util.ExecutionInLockException;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainLanguageModelsLauncherTask extends BaseEngineTask {

	private static final Logger logger = LoggerFactory.getLogger(TrainLanguageModelsLauncherTask.class);

	public static final String PARAM_INPUT_TRAINING_SET = "inputTrainSet";
	public static final String PARAM_INPUT_SPLIT_FOLDER = "inputSplitFolder";
	public static final String PARAM_LANG_MODEL_FOLDER = "languageModelFolder";

	/**
	 * Each line of this file in languageModelFolder has the form identifier|processId|startCount,
	 * and one line is kept per model identifier.
	 */
	private static final String FOLD_INDEX_FILE = "index.txt";
	private static final String INDEX_DELIMITER = "|";

	@Parameter(PARAM_INPUT_TRAINING_SET)
	private String inputTrainSet;

	@Parameter(PARAM_INPUT_SPLIT_FOLDER)
	private String inputSplitFolder;

	@Parameter(PARAM_LANG_MODEL_FOLDER)
	private String languageModelFolder;

	@Override
	public void execute() {
		try {
			Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

			List<?> feList = ParameterSpaceUtil.wrapAsList(configuration.get("FE"));

			// Only FE entries that are FeatureExtractorAdapter instances wrapping an
			// ILanguageModelFE are kept, and all other entries are skipped without notice. An
			// empty or unrelated FE list means nothing is trained.
			List<ILanguageModelFE> lmfes = feList.stream()
					.filter(fe -> (fe instanceof FeatureExtractorAdapter)
					&& (((FeatureExtractorAdapter) fe).getFeatureExtractor() instanceof ILanguageModelFE))
					.map(fe -> ((ILanguageModelFE) ((FeatureExtractorAdapter) fe).getFeatureExtractor()))
					.collect(Collectors.toList());

			for (ILanguageModelFE lmfe : lmfes) {
				// Training runs on the copy returned by cloneLmFeWithContext with the task params,
				// not on the configured instance.
				ILanguageModelFE copyModel = LanguageModelUtil.cloneLmFeWithContext(lmfe, params);
				startLmTrain(copyModel);
			}

		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	private void startLmTrain(ILanguageModelFE<?> lmfe) {
		logger.info("Start training LM: {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());

		String modelOutputPath = lmfe.getOutputPath(languageModelFolder).toString();
		// This check returns before the index file or the lock is touched, so a finished model
		// costs no subprocess.
		if (lmfe.isAlreadyTrained(languageModelFolder)) {
			logger.info("Language model was already trained: {}", modelOutputPath);
			return;
		}

		int lmFeStartCount = 0;
		// The parts are joined without separators, and the result is matched as a line prefix in
		// the index file.
		String lmfeIdentifier = modelOutputPath + getFoldName() + lmfe.getLanguageModelCode() + lmfe.getConfigContext();
		File indexFile = new File(languageModelFolder, FOLD_INDEX_FILE);
		String processInfo = getStoredSubprocessInfo(lmfeIdentifier, indexFile);

		if (processInfo != null) {
			logger.warn("Training launcher was restarted, waiting for LM sub-process: {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());

			// Field 0 is the identifier, field 1 the process id, and field 2 the start count. For
			// example, the record "id|1234|2" gives process id "1234" and start count 2.
			List<String> processFields = Lists.newArrayList(Splitter.on(INDEX_DELIMITER).split(processInfo));
			String processId = processFields.get(1);
			// An inactive process is not waited on, and the trained state is checked straight
			// away.
			if (checkIsActiveProcess(processId)) {
				waitSubprocessComplete(processId);
			}
			if (lmfe.isAlreadyTrained(languageModelFolder)) {
				logger.info("Training launcher restart successful, LM sub-process finished:  {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());
				return;
			} else {
				logger.warn("LM sub-process crashed without result: {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());
				// Carrying the stored count forward makes attempts made before the restart count
				// against the retry limit.
				lmFeStartCount = Integer.valueOf(processFields.get(2));
			}
		}

		try {
			executeSubProcess(lmfe, modelOutputPath, indexFile, lmfeIdentifier, lmFeStartCount);
		} catch (Exception e) {
			logger.error("Error during training LanguageModel", e);
			throw new SdkException(e);
		}
	}

	private void executeSubProcess(ILanguageModelFE<?> lmfe, String modelOutputPath, File indexFile, String lmfeIdentifier, int lmFeStartCount) throws Exception {
		LockUtils.acquireLockAndExecute(modelOutputPath, () -> {

			int startCount = lmFeStartCount;
			// The limit comes from the system property LM_TRAIN_RETRY_ATTEMPTS and defaults to 5.
			// A non-numeric value throws NumberFormatException.
			int retryAttempts = Integer.parseInt(System.getProperty("LM_TRAIN_RETRY_ATTEMPTS", "5"));

			// The trained state is checked again after each subprocess, so a successful run ends
			// the loop with no further launch.
			while (!lmfe.isAlreadyTrained(languageModelFolder)) {
				// With a start count of 0 and a limit of 5, attempts 1 to 5 run and the sixth pass
				// throws. After a restart that stored count 2, only attempts 3 to 5 remain.
				if (++startCount > retryAttempts) {
					logger.error("Restart count limit exceeded for LM sub-process: {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());
					throw new ExecutionInLockException("Restart count limit exceeded for LM sub-process!");
				}
				try {
					String subProcessId = callStartTrainLmSubprocess(lmfe);
					// The record is written before waiting so that a restarted launcher can find
					// this subprocess and wait for it instead of starting another.
					writeIndexData(indexFile, lmfeIdentifier, subProcessId, startCount);
					waitSubprocessComplete(subProcessId);
				} catch (Exception e) {
					// Failures are wrapped in ExecutionInLockException so they pass out through
					// acquireLockAndExecute.
					throw new ExecutionInLockException(e);
				}
			}

			logger.info("Finish training LM: {} / {} / {}", getFoldName(), lmfe.getLanguageModelCode(), lmfe.getConfigContext());
		});
	}

	/**
	 * Returns a line that starts with the identifier, or null when the file is missing, has no
	 * match, or cannot be read; a read error is only logged.
	 */
	private String getStoredSubprocessInfo(String identifier, File indexFile) {
		String processInfo = null;
		if (indexFile.exists()) {
			try (Stream<String> lines = Files.lines(indexFile.toPath())) {
				Optional<String> identifierRecord = lines.filter(line -> line.startsWith(identifier)).findAny();
				if (identifierRecord.isPresent()) {
					processInfo = identifierRecord.get();
				}
			} catch (IOException e) {
				logger.error("Error reading file {}", indexFile, e);
			}
		}
		return processInfo;
	}

	/**
	 * Rewrites the existing record for this identifier in place with the new process id and count,
	 * or appends a new line when there is none.
	 */
	private void writeIndexData(File indexFile, String lmfeIdentifier, String subProcessId, int startCount) throws IOException {
		String storedSubprocessInfo = getStoredSubprocessInfo(lmfeIdentifier, indexFile);
		String targetData = lmfeIdentifier + INDEX_DELIMITER + subProcessId + INDEX_DELIMITER + startCount;
		if (storedSubprocessInfo != null) {
			String oldContent = FileUtils.readFileToString(indexFile, StandardCharsets.UTF_8);
			// String.replace changes every occurrence of the old record text in the file.
			String newContent = oldContent.replace(storedSubprocessInfo, targetData);
			Files.write(indexFile.toPath(), newContent.getBytes(StandardCharsets.UTF_8));
		} else {
			FileUtils.writeStringToFile(indexFile, targetData + "\n", StandardCharsets.UTF_8, true);
		}
	}

	private String callStartTrainLmSubprocess(ILanguageModelFE<?> lmfe) {
		// The subprocess gets a copy of params with three values overridden. The model folder
		// gains the config context as a subfolder, so "lm" with context "ctxA" becomes "lm/ctxA/".
		Map<String, Object> processVariables = new HashMap<>(params);
		processVariables.put(PARAM_INPUT_TRAINING_SET, inputTrainSet);
		processVariables.put(PARAM_LANG_MODEL_FOLDER, languageModelFolder + "/" + lmfe.getConfigContext() + "/");
		processVariables.put(PARAM_INPUT_SPLIT_FOLDER, inputSplitFolder);

		String id = ModelConfigurationUtils.getHpoIdHash(params);
		// The name joins the hash of params and the model code, giving the form
		// "call_train_<hash>_<code>".
		String callableProcessName = "call_train_" + id + "_" + lmfe.getLanguageModelCode();

		return startSubprocess(processVariables, callableProcessName);
	}

	/**
	 * Collects the three task parameters into a TaskDescriptor; a setter that is never called
	 * leaves its parameter as null.
	 */
	public static class Builder {
		private String inputTrainSet;
		private String inputSplitFolder;
		private String languageModelFolder;

		public Builder inputTrainSet(String inputTrainSet) {
			this.inputTrainSet = inputTrainSet;
			return this;
		}

		public Builder inputSplitFolder(String inputSplitFolder) {
			this.inputSplitFolder = inputSplitFolder;
			return this;
		}

		public Builder languageModelFolder(String languageModelFolder) {
			this.languageModelFolder = languageModelFolder;
			return this;
		}

		public TaskDescriptor<TrainLanguageModelsLauncherTask> build() {
			TaskDescriptor<TrainLanguageModelsLauncherTask> taskDescriptor = new TaskDescriptor<>(TrainLanguageModelsLauncherTask.class);
			taskDescriptor.parameter(PARAM_INPUT_TRAINING_SET, inputTrainSet);
			taskDescriptor.parameter(PARAM_INPUT_SPLIT_FOLDER, inputSplitFolder);
			taskDescriptor.parameter(PARAM_LANG_MODEL_FOLDER, languageModelFolder);
			return taskDescriptor;
		}
	}
}
