/*
 * Produces a hold-out split from two folders that are already separated. Both folders are listed,
 * and their paths go to trainSet.txt and testSet.txt under splitDir/fold1, while the union of both
 * goes to all-files.txt directly under splitDir. When randomSeed is present, it is read from the
 * parameters at each write and handed to AutoMlFileUtils. writeFileSets and getSplitDirFoldPath
 * are protected so that subclasses which form the lists themselves write the same layout.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HoldOutSplitTask extends BaseTask {

	/**
	 * Every split written by this class uses this single fold name.
	 */
	public static final String FOLD_DEFAULT_NAME = "fold1";
	
	@Parameter("trainSetDir")
    protected String trainSetDir;

    @Parameter("testSetDir")
    protected String testSetDir;

    @Parameter("splitDir")
	protected String splitDir;
        
    @Override
    public void execute() {
    	// An absent randomSeed becomes null and is passed on as such.
    	Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
    	
        try {
        	List<String> trainSetFiles = AutoMlFileUtils.listFilePaths(trainSetDir, seed);
        	List<String> testSetFiles = AutoMlFileUtils.listFilePaths(testSetDir, seed);
        	
			// The two lists are written as listed; no file moves between training and test.
			writeFileSets(trainSetFiles, testSetFiles);
			
		} catch (Exception e) {
			throw new SdkException(e);
		} 

    }

    protected void writeFileSets(List<String> trainSetFilesList, List<String> testSetFilesList) {
		Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
    	
		try {
			Path foldDirPath = getSplitDirFoldPath();
			// createDirectories also creates splitDir itself, which writeGlobalFile relies on when
			// it writes into that folder.
			if (!foldDirPath.toFile().exists()) {
				Files.createDirectories(foldDirPath);
			}
			AutoMlFileUtils.writeFilePaths(foldDirPath.resolve("trainSet.txt").toFile(), trainSetFilesList, seed);
			AutoMlFileUtils.writeFilePaths(foldDirPath.resolve("testSet.txt").toFile(), testSetFilesList, seed);
			
			// all-files.txt sits in splitDir beside fold1, not inside it.
			writeGlobalFile(splitDir, trainSetFilesList, testSetFilesList);
			
		} catch (IOException e) {
			throw new SdkException(e);
		}

	}
        
	private void writeGlobalFile(String globalFileDestination, List<String> trainSetFilesList, List<String> testSetFilesList) {
        // The set drops paths found in both lists; e.g. 8 training and 2 test paths with one
        // shared give 9 entries.
        Set<String> allFiles = new HashSet<>();
        allFiles.addAll(trainSetFilesList);
        allFiles.addAll(testSetFilesList);

        File outputFile = new File(globalFileDestination, "all-files.txt");
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
        try {
			AutoMlFileUtils.writeFilePaths(outputFile, allFiles, seed);
		} catch (IOException e) {
			throw new SdkException(e);
		}
        
    }

	protected Path getSplitDirFoldPath() {
		return Paths.get(splitDir, FOLD_DEFAULT_NAME);
	}

    public static class Builder {
    	
		protected String trainSetDir;
		protected String testSetDir;
		protected String splitDir;
        
        public Builder trainSetDir(String trainSetDir) {
			this.trainSetDir = trainSetDir;
			return this;
		}

        public Builder testSetDir(String testSetDir) {
			this.testSetDir = testSetDir;
			return this;
		}

        public Builder splitDir(String splitDir) {
			this.splitDir = splitDir;
			return this;
		}
        
        /**
         * The wildcard return type lets subclass builders return descriptors for their own task
         * class.
         */
        public TaskDescriptor<? extends HoldOutSplitTask> build() {
			
			TaskDescriptor<HoldOutSplitTask> taskDescriptor = new TaskDescriptor<>(HoldOutSplitTask.class);
			
			taskDescriptor.parameter("trainSetDir", trainSetDir);
			taskDescriptor.parameter("testSetDir", testSetDir);
			taskDescriptor.parameter("splitDir", splitDir);

			return taskDescriptor;
		}
        
    }

}
