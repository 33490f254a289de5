/*
 * Picks, for each fold and result file name, the best-scoring detailed result among several
 * sub-models and copies it to the output folder. For each sub-model named in a JSON list, it
 * searches inputFolder/<subModel>/work/eval/ for directories named "folds" and gathers the
 * .results.json files in each fold directory. It then groups those files by fold name and file
 * name. For each group it reads the "score" field from the first line of every file and writes the
 * full text of the highest-scoring one to outputFolder/<fold>/<fileName>. Only the first
 * sub-model's file names decide which outputs exist.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class CombineClassificationDetailedResultsTask extends BaseTask {

	public static final String PARAM_INPUT_FOLDER = "inputFolder";
	public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
	public static final String PARAM_SUB_MODELS = "subModels";

	@Parameter(PARAM_INPUT_FOLDER)
	protected String inputFolder = null;

	@Parameter(PARAM_OUTPUT_FOLDER)
	protected String outputFolder = null;

	@Parameter(PARAM_SUB_MODELS)
	protected String subModelsJson;

	@Override
	public void execute() {
		try {
			File inputDir = new File(inputFolder);
			List<String> subModels = GsonUtils.GSON.fromJson(subModelsJson, GsonUtils.TYPE_LIST_STRING);
			// Fold directory name to the result file names that will be written for that fold.
			Map<String, List<String>> foldFilesMap = new HashMap<>();
			// "fold/fileName" to the matching files from every sub-model, in the order the
			// sub-models are listed.
			Map<String, List<File>> detailedResultFilesMap = new HashMap<>();
			// Counts sub-models so that only the first one, index 0, adds file names to
			// foldFilesMap.
			int subModelIndex = 0;
			for (String subModel : subModels) {
				File subModelDir = new File(inputDir, subModel + "/work/eval/");
				// Every "folds" directory found anywhere under the sub-model's eval directory is
				// used, and folds with the same name in different places merge into one group.
				List<File> foldsDirs = findDirectory(subModelDir, "folds");
				for (File foldsDir : foldsDirs) {
					File[] folds = foldsDir.listFiles();
					for (File foldDir : folds) {
						// Searches the fold directory recursively through visible subdirectories,
						// so nested result files count under the same fold.
						Collection<File> resultFiles = FileUtils.listFiles(foldDir, new SuffixFileFilter(".results.json"), HiddenFileFilter.VISIBLE);
						List<String> resultsFileList = foldFilesMap.get(foldDir.getName());
						// A fold that first appears in a later sub-model still gets an empty
						// entry, which yields an empty output directory for it.
						if(resultsFileList == null) {
							resultsFileList = new ArrayList<>();
							foldFilesMap.put(foldDir.getName(), resultsFileList);
						}
						for (File resultFile : resultFiles) {
							// A file name that exists only in later sub-models is never written,
							// though its file is still grouped.
							if(subModelIndex == 0) {
								resultsFileList.add(resultFile.getName());
							}
							// Keyed by fold and file name, so all sub-models with that fold and name
							// share one list, in sub-model order.
							String resultKey = foldDir.getName() + "/" + resultFile.getName();
							List<File> files = detailedResultFilesMap.get(resultKey);
							if(files == null) {
								files = new ArrayList<>();
								detailedResultFilesMap.put(resultKey, files);
							}
							files.add(resultFile);
						}
					}
				}
				subModelIndex++;
			}
			// The output folder is created even when no folds are found.
			FileUtils.forceMkdir(new File(outputFolder));
			for (Map.Entry<String, List<String>> entry : foldFilesMap.entrySet()) {
				String foldName = entry.getKey();
				List<String> fileNames = entry.getValue();
				File outputDir = new File(outputFolder, foldName);
				FileUtils.forceMkdir(outputDir);
				for (String fileName : fileNames) {
					File outputFile = new File(outputDir, fileName);
					outputFile.createNewFile();
					try( BufferedWriter writer = Files.newWriter(outputFile, Charsets.UTF_8)) {
						// Never null, because every listed name came from the first sub-model,
						// whose file was also added under this key.
						List<File> filesToCombine = detailedResultFilesMap.get(foldName + "/" + fileName);
						List<String> detailedResults = new LinkedList<>();
						List<Double> scores = new LinkedList<>();
						for (int fileIndex = 0; fileIndex < filesToCombine.size(); fileIndex++) {
							File file = filesToCombine.get(fileIndex);
							// The whole file text is kept for the output, while only its first
							// line is parsed for the score.
							String detailedResultJson = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
							detailedResults.add(detailedResultJson);
							try( BufferedReader reader = Files.newReader(file, Charsets.UTF_8)) {
								String line = reader.readLine();
								// The first line must be a JSON object; if "score" is missing,
								// Double.valueOf fails on null and the task ends with
								// SdkException.
								Map<String, String> detailedResult = GsonUtils.GSON.fromJson(line, GsonUtils.TYPE_MAP_STRING_STRING);
								scores.add(Double.valueOf(detailedResult.get("score")));
							}
						}
						// Compares all files for this name and writes the one with the highest score.
						// A tie keeps the earlier sub-model, so 0.7 against 0.7 writes the first.
						int bestIndex = 0;
						for (int scoreIndex = 1; scoreIndex < scores.size(); scoreIndex++) {
							if(scores.get(scoreIndex) > scores.get(bestIndex)) {
								bestIndex = scoreIndex;
							}
						}
						// Writes the chosen file's full text followed by one line break, so the
						// output has one more trailing newline than the source.
						writer.write(detailedResults.get(bestIndex));
						writer.newLine();
					}
				}
			}
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	/**
	 * Searches depth first and returns each directory with the given name without looking inside
	 * it; other entries are searched in turn, and a plain file or a missing directory gives an
	 * empty list. For example, eval/a/folds and eval/b/c/folds are both returned. A sub-model with
	 * no eval directory adds nothing but still advances the sub-model index.
	 */
	private List<File> findDirectory(File dir, String name) {
		List<File> result = new ArrayList<>();
		File[] files = dir.listFiles();
		if(files == null) return Collections.emptyList();
		for (File file : files) {
			if(file.isDirectory() && name.equals(file.getName()))  {
				result.add(file);
			} else {
				result.addAll(findDirectory(file, name));
			}
		}
		return result;
	}

	/**
	 * subModelsJson is a JSON array of sub-model directory names; its order sets which sub-model
	 * defines the output file names and which one wins a tie.
	 */
	public static class Builder {

		protected String inputFolder = null;
		protected String outputFolder = null;
		protected String subModelsJson = null;

		public Builder inputFolder(String inputFolder) {
			this.inputFolder = inputFolder;
			return this;
		}

		public Builder outputFolder(String outputFolder) {
			this.outputFolder = outputFolder;
			return this;
		}

		public Builder subModelsJson(String subModelsJson) {
			this.subModelsJson = subModelsJson;
			return this;
		}

		public TaskDescriptor<CombineClassificationDetailedResultsTask> build() {
			TaskDescriptor<CombineClassificationDetailedResultsTask> taskDescriptor = new TaskDescriptor<>(CombineClassificationDetailedResultsTask.class);
			taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
			taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
			taskDescriptor.parameter(PARAM_SUB_MODELS, subModelsJson);
			return taskDescriptor;
		}
	}
}
