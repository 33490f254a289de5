/*
 * Builds tag statistics for one evaluation run. Every visible file ending in
 * ".documentResult.json" under the input folder is read as UTF-8 and parsed into field results,
 * and all results are flattened into one list in listing order. A TagsStatistics is built from
 * that list, and its text form is written to the output folder under the output file name.
 * Descriptor and Builder are two ways to produce the same parameter set: Descriptor chains
 * directly, while Builder gathers values and then builds a plain TaskDescriptor.
 */
package com.dorsadex.nlp.uima.workflow.task.results;

import com.dorsadex.automl.statistics.pr.helper.JsonEvaluationFieldResultReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class SimpleEvaluationResultsTask extends BaseTask {
	public static final String PARAM_INPUT_FOLDER = "inputFolder";
	public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
	public static final String PARAM_OUTPUT_FILE_NAME = "outputFileName";

	@Parameter(PARAM_INPUT_FOLDER)
	private String inputFolder;
	@Parameter(PARAM_OUTPUT_FOLDER)
	private String outputFolder;
	@Parameter(PARAM_OUTPUT_FILE_NAME)
	private String outputFileName = "evaluation-results.txt";

	public void execute() {
		try {
			List<EvaluationFieldResult> fieldResults = loadFieldResults();
			TagsStatistics stats = new TagsStatistics(fieldResults);
			FileUtils.write(new File(outputFolder, outputFileName), stats.getStatisticsAsString(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	private List<EvaluationFieldResult> loadFieldResults() {
		JsonEvaluationFieldResultReader fieldResultReader = new JsonEvaluationFieldResultReader();
		// The search recurses into visible subdirectories and skips hidden files and folders.
		return FileUtils.listFiles(new File(inputFolder), new SuffixFileFilter(".documentResult.json"), HiddenFileFilter.VISIBLE)
				.stream()
				.flatMap(file -> {
					try {
						String content = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
						return fieldResultReader.read(content).stream();
					} catch (IOException e) {
						// The lambda cannot throw the checked IOException, so it is wrapped here,
						// and execute then wraps it again in a second SdkException.
						throw new SdkException(e);
					}
				})
				.collect(Collectors.toList());
	}

	public static class Descriptor extends TaskDescriptor<SimpleEvaluationResultsTask> {
		public Descriptor() {
			super(SimpleEvaluationResultsTask.class);
		}

		/**
		 * This narrows the return type so the setters below can chain without casts.
		 */
		@Override
		public Descriptor parameter(String name, Object value) {
			return (Descriptor) super.parameter(name, value);
		}

		public Descriptor inputFolder(String inputFolder) {
			return parameter(PARAM_INPUT_FOLDER, inputFolder);
		}

		public Descriptor outputFolder(String outputFolder) {
			return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
		}

		public Descriptor outputFileName(String outputFileName) {
			return parameter(PARAM_OUTPUT_FILE_NAME, outputFileName);
		}
	}

	public static class Builder {
		private String inputFolder;
		private String outputFolder;
		/**
		 * This default is the same as the task field's. build always passes all three values,
		 * including null for any folder left unset.
		 */
		private String outputFileName = "evaluation-results.txt";


		public Builder inputFolder(String inputFolder) {
			this.inputFolder = inputFolder;
			return this;
		}

		public Builder outputFolder(String outputFolder) {
			this.outputFolder = outputFolder;
			return this;
		}

		public Builder outputFileName(String outputFileName) {
			this.outputFileName = outputFileName;
			return this;
		}

		public TaskDescriptor<SimpleEvaluationResultsTask> build() {
			TaskDescriptor<SimpleEvaluationResultsTask> taskDescriptor = new TaskDescriptor<>(SimpleEvaluationResultsTask.class);
			taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
			taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
			taskDescriptor.parameter(PARAM_OUTPUT_FILE_NAME, outputFileName);
			return taskDescriptor;
		}
	}
}
