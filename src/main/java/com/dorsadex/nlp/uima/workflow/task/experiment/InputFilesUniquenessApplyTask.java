/*
 * Prepares the train and test folders for an experiment. First the test-set prefix is applied to
 * the test folder through AutoMlFileUtils. Then the task checks that no test file shares a base
 * name with a train file. Both folders are listed with the optional randomSeed, and any overlap in
 * base names stops the task with an IllegalArgumentException naming the files. The nested Builder
 * records the two folder paths as descriptor parameters.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.io.FilenameUtils;

public class InputFilesUniquenessApplyTask extends BaseTask {
	
	private static final String TEST_SET_PREFIX = "test-set_";
	
	@Parameter("trainSetDir")
    protected String trainSetDir;

    @Parameter("testSetDir")
    protected String testSetDir;
    	
	@Override
	public void execute() {
		Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
		
        try {
        	// The prefix step runs before listing, so both lists reflect its result.
        	AutoMlFileUtils.prefixFilesInFolder(TEST_SET_PREFIX, testSetDir);
        	
        	List<String> testSetFilesList = AutoMlFileUtils.listFilePaths(testSetDir, seed);
        	List<String> trainSetFilesList = AutoMlFileUtils.listFilePaths(trainSetDir, seed);
        	
        	validateFileNamesForUniqueness(testSetFilesList, trainSetFilesList);
        	
		} catch (IOException e) {
			// Only IOException is wrapped; a failed uniqueness check escapes as a plain
			// IllegalArgumentException.
			throw new SdkException(e);
		}
        
	}
	
	private void validateFileNamesForUniqueness(List<String> testSetFilesList, List<String> trainSetFilesList) {
		// Example: test/test-set_a.txt and train/test-set_a.json both give the base name
		// test-set_a and are reported.
		List<String> nonUniqueNames = ListUtils.intersection(getFileNames(testSetFilesList), getFileNames(trainSetFilesList));
		if (!nonUniqueNames.isEmpty()) {
			throw new IllegalArgumentException(
					"Test set has file names intersections with train set on files: " + String.join("; ", nonUniqueNames));
		}
	}

	private List<String> getFileNames(List<String> filePaths) {
		// getBaseName drops both the directory and the last extension, so a.txt and a.xml count as
		// the same name.
		return filePaths.stream().map(FilenameUtils::getBaseName).collect(Collectors.toList());
	}

    public static class Builder {
    	
		protected String trainSetDir;
		protected String testSetDir;

		public InputFilesUniquenessApplyTask.Builder trainSetDir(String trainSetDir) {
			this.trainSetDir = trainSetDir;
			return this;
		}

		public InputFilesUniquenessApplyTask.Builder testSetDir(String testSetDir) {
			this.testSetDir = testSetDir;
			return this;
		}
		
		public TaskDescriptor<InputFilesUniquenessApplyTask> build() {
			
			TaskDescriptor<InputFilesUniquenessApplyTask> taskDescriptor = new TaskDescriptor<>(InputFilesUniquenessApplyTask.class);
			
			taskDescriptor.parameter("trainSetDir", trainSetDir);
			taskDescriptor.parameter("testSetDir", testSetDir);

			return taskDescriptor;
		}
        
    }


}
