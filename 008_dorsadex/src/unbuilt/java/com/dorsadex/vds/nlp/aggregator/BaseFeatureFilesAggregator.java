/*
 * Collects feature files into one output folder: process checks that the input exists, recreates
 * the output folder, lists and reorders the inputs, aggregates them into one training file and
 * then calls writeAdditionalInfo. The input may be a folder or a text file listing paths, and both
 * folder fields must be set before process runs.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.nlp.uima.api.aggregator.FileConcatenateUtils;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeatureFilesAggregator {
    private static final Logger logger = LoggerFactory.getLogger(BaseFeatureFilesAggregator.class);

    protected File inputFeatureFilesFolder;

    protected File outputFeatureFileFolder;

    public void process() {
        // A missing input only logs an error and leaves the output untouched.
        if (inputFeatureFilesFolder.exists()) {
            try {
                // Deleting first keeps files from an earlier run out of the new result.
                FileUtils.deleteFolderIfExists(outputFeatureFileFolder);
            } catch (IOException e) {
                throw new SdkException(e);
            }

            outputFeatureFileFolder.mkdir();

            aggregateToOneFeatureFile(changeFeatureFilesOrder(getFeatureFiles()));
            writeAdditionalInfo();
        } else {
            logger.error("No file or folder {}", inputFeatureFilesFolder);
        }
    }

    /**
     * @return filename for aggregated feature output
     */
    protected abstract String getTrainingFilename();

    protected void writeAdditionalInfo() {

    }

    /**
     * Change order of concatenated feature files.
     *
     * @param featureFiles - not ordered collection of input feature files
     * @return ordered collection of input feature files
     */
    protected Collection<File> changeFeatureFilesOrder(Collection<File> featureFiles) {
        // Sorting by the hash of each name gives an order that does not depend on listing order,
        // except where hashes collide.
        return featureFiles
                .stream()
                .sorted(Comparator.comparingInt(file -> file.getName().hashCode()))
                .collect(Collectors.toList());
    }

    protected void aggregateToOneFeatureFile(Collection<File> featureFiles) {
        // The output file is created even when there are no input files.
        File trainingOutputFile = createFeatureFile();

        try {
            FileConcatenateUtils.concatenate(featureFiles, trainingOutputFile);
        } catch (Exception e) {
            logger.error("Error during feature file concatenation", e);
            throw new SdkException(e);
        }
    }

    protected Collection<File> getFeatureFiles() {
        if (inputFeatureFilesFolder.isDirectory()) {
            // Only visible files directly in the folder are taken; the false directory filter
            // stops descent into subfolders.
            return org.apache.commons.io.FileUtils.listFiles(inputFeatureFilesFolder, HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        } else {
            try {
                // A non-directory input is read as UTF-8 text with one feature file path per line.
                return org.apache.commons.io.FileUtils.readLines(inputFeatureFilesFolder, StandardCharsets.UTF_8).stream().map(File::new).collect(Collectors.toList());
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    protected File createFeatureFile() {
        File trainingOutputFile = new File(outputFeatureFileFolder, getTrainingFilename());

        // An existing file is reused as is; creating a new one also makes any missing parent
        // folders.
        if (!trainingOutputFile.exists()) {
            try {
                trainingOutputFile.getParentFile().mkdirs();
                trainingOutputFile.createNewFile();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
                throw new SdkException(e);
            }
        }
        return trainingOutputFile;
    }

}
