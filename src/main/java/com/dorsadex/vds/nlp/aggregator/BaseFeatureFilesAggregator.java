/*
 * Gathers feature files from an input folder, or from a text file with one path per line, into a
 * freshly recreated output folder. process keeps a fixed order: check that the input exists, wipe
 * and recreate the output folder, collect the files with the seed passed to the listing helpers,
 * write the aggregate, then call the writeAdditionalInfo hook. By default the aggregate is all
 * listed files concatenated into one file, named by the subclass.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.nlp.uima.api.aggregator.FileConcatenateUtils;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeatureFilesAggregator {
    private final static Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Neither folder is assigned in this class, so callers or subclasses must set both before
     * process.
     */
    protected File inputFeatureFilesFolder;
    protected File outputFeatureFileFolder;
    protected Long seed;

    public void setSeed(Long seed) {
        this.seed = seed;
    }

    protected abstract String getTrainingFilename();

    public void process() {
        // A missing input fails before the output folder is touched, so an earlier output
        // survives.
        if (inputFeatureFilesFolder.exists()) {
            recreateOutputFolder();
            Collection<File> featureFilesList = getFeatureFiles();
            aggregateToOneFeatureFile(featureFilesList);
            writeAdditionalInfo();
        } else {
            logger.error("No file or folder {}", inputFeatureFilesFolder);
            throw new SdkException("Input feature file or folder doesn't exist for path=" + inputFeatureFilesFolder);
        }
    }

    protected void writeAdditionalInfo() {
    }

    protected void aggregateToOneFeatureFile(Collection<File> featureFilesList) {
        File featureFileFile = createFeatureFile();

        try {
            FileConcatenateUtils.concatenate(featureFilesList, featureFileFile);
        } catch (Exception e) {
            throw new SdkException("Error during feature file concatenation", e);
        }
    }

    protected Collection<File> getFeatureFiles() {
        if (inputFeatureFilesFolder.isDirectory()) {
            // Only visible files are listed, and the directory filter rejects everything, so
            // subfolders are not listed.
            AutoMlFileUtils.FileAndDirIOFilters ioFilters = AutoMlFileUtils.FileAndDirIOFilters.fileAndDirFilters(HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
            return AutoMlFileUtils.listFiles(inputFeatureFilesFolder, ioFilters, seed);
        }
        try {
            // A non-directory input is read as UTF-8 text with one path per line; the paths are
            // not checked for existence here.
            List<File> files = FileUtils.readLines(inputFeatureFilesFolder, StandardCharsets.UTF_8)
                    .stream()
                    .map(File::new)
                    .collect(Collectors.toList());
            return AutoMlFileUtils.shuffleWithSeed(files, seed);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    protected File createFeatureFile() {
        File featureFileFile = new File(outputFeatureFileFolder, getTrainingFilename());
        // Touched only when absent, so an existing file is reused as it is.
        if (!featureFileFile.exists()) {
            try {
                FileUtils.touch(featureFileFile);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
        return featureFileFile;
    }

    /**
     * Deleting first keeps files from an earlier run out of the new aggregate.
     */
    private void recreateOutputFolder() {
        AutoMlFileUtils.deleteFolderIfExists(outputFeatureFileFolder);
        outputFeatureFileFolder.mkdir();
    }
}
