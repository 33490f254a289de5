/*
 * Writes one train/test split into two places at once. The paths listed from the train and test
 * folders go to trainSet.txt and testSet.txt under fold1 of both splitDir and splitPreDir. Their
 * union goes to all-files.txt in outputBaseFolder and in splitPreDir. The lists are read once in
 * execute and reused for every write, so both fold copies hold the same lines. The writing steps
 * match HoldOutSplitTask's, with an extra split folder and output folder.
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

@Deprecated
public class MultiModelSplitForTrainAndTestSets extends BaseTask {

	public static final String FOLD_DEFAULT_NAME = "fold1";
	
	@Parameter("trainSetDir")
    protected String trainSetDir;

    @Parameter("testSetDir")
    protected String testSetDir;

    /**
     * Second split root; it gets its own fold1 copy and its own all-files.txt.
     */
    @Parameter("splitPreDir")
    protected String splitPreDir;
    
    @Parameter("splitDir")
	protected String splitDir;
    
    /**
     * The descriptor key is splitOutputFolder, not the field name; only all-files.txt is written
     * into this folder.
     */
    @Parameter("splitOutputFolder")
    protected String outputBaseFolder;
    
    @Override
    public void execute() {
    	Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);
    	
        try {
        	List<String> trainSetFilesList = AutoMlFileUtils.listFilePaths(trainSetDir, seed);
        	List<String> testSetFilesList = AutoMlFileUtils.listFilePaths(testSetDir, seed);
        	
			writeFileSets(trainSetFilesList, testSetFilesList);
			
		} catch (Exception e) {
			// Any failure, including an IOException from the plain Files.write calls, reaches the
			// workflow as SdkException.
			throw new SdkException(e);
		} 

    }

	protected void writeFileSets(List<String> trainSetFilesList, List<String> testSetFilesList) throws Exception {
		
		Path foldDirPath = getSplitDirFoldPath();
		if (!foldDirPath.toFile().exists()) {
			Files.createDirectories(foldDirPath);
		}
		// Files.write with a list writes one path per line in UTF-8, in list order, replacing any
		// existing file; unlike all-files.txt, no seed is passed.
		Files.write(foldDirPath.resolve("trainSet.txt"), trainSetFilesList);
		Files.write(foldDirPath.resolve("testSet.txt"), testSetFilesList);
		
		Path preFoldDirPath = getSplitPreDirFoldPath();
		
		// Each fold folder is created on its own; createDirectories also makes splitPreDir, which
		// the all-files write into it relies on.
		if (!preFoldDirPath.toFile().exists()) {
			Files.createDirectories(preFoldDirPath);
		}
		Files.write(preFoldDirPath.resolve("trainSet.txt"), trainSetFilesList);
		Files.write(preFoldDirPath.resolve("testSet.txt"), testSetFilesList);
		
		// write out global file
        writeGlobalFile(outputBaseFolder, trainSetFilesList, testSetFilesList);
        // The same union is written twice; e.g. 5 training and 3 test paths with none shared give
        // 8 entries in each copy.
        writeGlobalFile(splitPreDir, trainSetFilesList, testSetFilesList);
	}
        
	protected void writeGlobalFile(String globalFileDestination, List<String> trainSetFilesList, List<String> testSetFilesList) {
        // The set drops paths found in both lists, so each path appears once.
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
	
	protected Path getSplitPreDirFoldPath() {
		return Paths.get(splitPreDir, FOLD_DEFAULT_NAME);
	}
	
    public static class Builder {
    	
		protected String trainSetDir;
		protected String testSetDir;
		protected String splitPreDir;
		protected String splitDir;
		protected String outputBaseFolder;
        
        public Builder trainSetDir(String trainSetDir) {
			this.trainSetDir = trainSetDir;
			return this;
		}

        public Builder testSetDir(String testSetDir) {
			this.testSetDir = testSetDir;
			return this;
		}

        public Builder splitPreDir(String splitPreDir) {
			this.splitPreDir = splitPreDir;
			return this;
		}

        public Builder splitDir(String splitDir) {
			this.splitDir = splitDir;
			return this;
		}

        public Builder outputBaseFolder(String outputBaseFolder) {
			this.outputBaseFolder = outputBaseFolder;
			return this;
		}

		public TaskDescriptor<MultiModelSplitForTrainAndTestSets> build() {
			
			TaskDescriptor<MultiModelSplitForTrainAndTestSets> taskDescriptor = new TaskDescriptor<>(MultiModelSplitForTrainAndTestSets.class);
			
			taskDescriptor.parameter("trainSetDir", trainSetDir);
			taskDescriptor.parameter("testSetDir", testSetDir);
			taskDescriptor.parameter("splitPreDir", splitPreDir);
			taskDescriptor.parameter("splitDir", splitDir);
			// Stored under splitOutputFolder to match the field's @Parameter name.
			taskDescriptor.parameter("splitOutputFolder", outputBaseFolder);

			return taskDescriptor;
		}
        
    }

}
