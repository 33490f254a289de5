/*
 * Finds every visible avg-evaluation-results.txt under the input folder and passes the whole
 * collection to TagsStatistics.calculateAverageTagsStatistics. It then writes the returned list as
 * CSV to a file of the same name in the output folder. Unlike the per-file averaging above, the
 * input folder is not checked for existence and no tag mapping is used. Any exception is rethrown
 * wrapped in SdkException.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.task;

import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.TagStatisticsDto;
import com.dorsadex.nlp.uima.util.TagsStatistics;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.NameFileFilter;

public class CombineClassificationAvgResultTask extends BaseTask {

	public static final String PARAM_INPUT_FOLDER = "inputFolder";
	public static final String PARAM_OUTPUT_FOLDER = "outputFolder";

	@Parameter(PARAM_INPUT_FOLDER)
	protected String inputFolder = null;

	@Parameter(PARAM_OUTPUT_FOLDER)
	protected String outputFolder = null;

	@Override
	public void execute() {
		try {
			File inputDir = new File(inputFolder);
			// Recurses only into visible subdirectories, matching files by exact name.
			Collection<File> resultFiles = FileUtils.listFiles(inputDir, new NameFileFilter("avg-evaluation-results.txt"), HiddenFileFilter.VISIBLE);
			List<TagStatisticsDto> results = TagsStatistics.calculateAverageTagsStatistics(resultFiles);
			File outputFile = new File(outputFolder, "avg-evaluation-results.txt");
			// Creates the output folder and any missing parents before the file itself is created.
			Files.createParentDirs(outputFile);
			outputFile.createNewFile();
			TagsStatistics.writeCSV(outputFile, results);
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	public static class Builder {

		protected String inputFolder = null;
		protected String outputFolder = null;

		public Builder inputFolder(String inputFolder) {
			this.inputFolder = inputFolder;
			return this;
		}

		public Builder outputFolder(String outputFolder) {
			this.outputFolder = outputFolder;
			return this;
		}

		public TaskDescriptor<CombineClassificationAvgResultTask> build() {
			TaskDescriptor<CombineClassificationAvgResultTask> taskDescriptor = new TaskDescriptor<>(CombineClassificationAvgResultTask.class);
			taskDescriptor.parameter(PARAM_INPUT_FOLDER, inputFolder);
			taskDescriptor.parameter(PARAM_OUTPUT_FOLDER, outputFolder);
			return taskDescriptor;
		}
	}
}
