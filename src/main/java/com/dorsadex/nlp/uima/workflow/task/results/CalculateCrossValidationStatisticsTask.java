/*
 * Collects every visible file that carries the input file name under the working directory, has
 * TagsStatistics average the whole set, and stores the returned CSV text as one UTF-8 file. The
 * Builder records its values in a TaskDescriptor under the same keys as the @Parameter fields.
 * init then fills what is still unset: the output folder falls back to the working directory and
 * the column indexes to the default set. With the default names the average file sits inside the
 * scanned tree, but its name differs from the input name, so a later run does not read it back.
 */
package com.dorsadex.nlp.uima.workflow.task.results;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;

/**
 * Takes all visible result files with the input file name found under the experiment working directory
 * and averages their tag statistics.
 * 
 * Finally, writes the produced statistics in CSV format into a single file.
 *
 */
public class CalculateCrossValidationStatisticsTask extends BaseTask {
	public static final String PARAM_EXPERIMENT_WORKING_DIR = "experimentWorkingDirectory";
	public static final String PARAM_OUTPUT_FILE_NAME = "outputFileName";
	public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
	public static final String PARAM_INPUT_FILE_NAME = "inputFileName";
	public static final String PARAM_COLUMN_INDEXES = "columnIndexes";

	private static final int[] DEFAULT_COLUMN_INDEXES = new int[] { 0, 4, 5 };

	@Parameter(PARAM_EXPERIMENT_WORKING_DIR)
	private String experimentWorkingDirectory;
	@Parameter(PARAM_INPUT_FILE_NAME)
	private String inputFileName = "evaluation-results.txt";
	@Parameter(PARAM_OUTPUT_FOLDER)
	private String outputFolder;
	@Parameter(PARAM_OUTPUT_FILE_NAME)
	private String outputFileName = "avg-evaluation-results.txt";
	@Parameter(PARAM_COLUMN_INDEXES)
	private int[] columnIndexes;

	@Override
	public void init(Map<String, Object> params) throws Exception {
		// This must come first, because the null checks below only make sense once the incoming
		// parameters have been applied to the fields.
		super.init(params);
		if (outputFolder == null) {
			outputFolder = experimentWorkingDirectory;
		}
		if (columnIndexes == null) {
			columnIndexes = DEFAULT_COLUMN_INDEXES;
		}
	}

	public void execute() {
		try {
			// The visible-file filter also serves as the directory filter, so the search recurses
			// into every visible subdirectory and skips hidden folders and hidden files.
			Collection<File> resultFiles = FileUtils.listFiles(new File(experimentWorkingDirectory),
					new NameFileFilter(inputFileName), HiddenFileFilter.VISIBLE);
			String result = TagsStatistics.calculateAverageTagsStatisticsCSV(resultFiles);
			writeResultStats(result);
		} catch (Exception e) {
			// Any failure in listing, averaging or writing leaves the task as an unchecked
			// SdkException that wraps the cause.
			throw new SdkException(e);
		}
	}

	private void writeResultStats(String result) throws IOException {
		// An earlier result at the same path is deleted before the new text is written.
		File resultsFile = new File(outputFolder, outputFileName);
		AutoMlFileUtils.deleteFileIfExists(resultsFile);
		FileUtils.write(resultsFile, result, StandardCharsets.UTF_8);
	}

	public static class Builder {
		private String experimentWorkingDirectory;
		private String inputFileName = "evaluation-results.txt";
		private String outputFolder;
		private String outputFileName = "avg-evaluation-results.txt";
		/**
		 * These defaults mirror the task's own. outputFolder stays null unless it is set, so init
		 * falls back to the working directory.
		 */
		private int[] columnIndexes = new int[] { 0, 4, 5 };

		public Builder experimentWorkingDirectory(String experimentWorkingDirectory) {
			this.experimentWorkingDirectory = experimentWorkingDirectory;
			return this;
		}

		public Builder inputFileName(String inputFileName) {
			this.inputFileName = inputFileName;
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

		public Builder columnIndexes(int... columnIndexes) {
			this.columnIndexes = columnIndexes;
			return this;
		}

		public TaskDescriptor<CalculateCrossValidationStatisticsTask> build() {
			TaskDescriptor<CalculateCrossValidationStatisticsTask> taskDescriptor = new TaskDescriptor<>(
					CalculateCrossValidationStatisticsTask.class);
			taskDescriptor.parameter(PARAM_EXPERIMENT_WORKING_DIR, experimentWorkingDirectory);
			taskDescriptor.parameter(PARAM_INPUT_FILE_NAME, inputFileName);
			taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
			taskDescriptor.parameter(PARAM_OUTPUT_FILE_NAME, outputFileName);
			// The indexes travel as text; the defaults become "[0, 4, 5]".
			taskDescriptor.parameter(PARAM_COLUMN_INDEXES, Arrays.toString(columnIndexes));
			return taskDescriptor;
		}
	}
}
