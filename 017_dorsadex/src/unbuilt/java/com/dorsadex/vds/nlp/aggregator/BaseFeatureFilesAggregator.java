/*
 * Gathers per-document feature files into one training output. process checks that the input
 * exists, wipes and recreates the output folder, and lists the inputs. It then reorders them,
 * hands them to aggregateToOneFeatureFile, and finally calls the writeAdditionalInfo hook. The
 * input may be a folder or a text file listing paths. Subclasses name the training file and may
 * replace how files are combined or add extra output.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.nlp.uima.api.aggregator.FileConcatenateUtils;
import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseFeatureFilesAggregator {

    private static final Logger logger = LoggerFactory.getLogger(BaseFeatureFilesAggregator.class);

    protected File inputFeatureFilesFolder;
    protected File outputFeatureFileFolder;

    /**
     * When the input is missing, the output folder is left untouched and an exception is thrown
     * after logging.
     */
    public void process() {
        if (this.inputFeatureFilesFolder.exists()) {
            recreateOutputFolder();
            aggregateToOneFeatureFile(changeFeatureFilesOrder(getFeatureFiles()));
            writeAdditionalInfo();
        } else {
            logger.error("No file or folder {}", inputFeatureFilesFolder);
            throw new SdkException("Input feature file or folder doesn't exist for path=" + inputFeatureFilesFolder);
        }
    }

    /**
     * Sorting by the hash of the file name gives the same order for the same set of names whatever
     * order the listing returned, since String.hashCode is fixed by the language.
     */
    protected Collection<File> changeFeatureFilesOrder(Collection<File> featureFiles) {
        return featureFiles
                .stream()
                .sorted(Comparator.comparingInt(file -> file.getName().hashCode()))
                .collect(Collectors.toList());
    }

    /**
     * The default combines the files by concatenating their contents into the training file; any
     * failure is rethrown as SdkException.
     */
    protected void aggregateToOneFeatureFile(Collection<File> featureFiles) {
        File featureFile = createFeatureFile();
        try {
            FileConcatenateUtils.concatenate(featureFiles, featureFile);
        } catch (Exception e) {
            throw new SdkException("Error during feature file concatenation", e);
        }
    }


    /**
     * A directory is listed through AutoMlFileUtils with a visible-files filter. Any other input
     * is read as UTF-8 text with one path per line, so every line, blank ones included, becomes a
     * File.
     */
    protected Collection<File> getFeatureFiles() {
        if (inputFeatureFilesFolder.isDirectory()) {
            return AutoMlFileUtils.listFiles(inputFeatureFilesFolder, HiddenFileFilter.VISIBLE, FalseFileFilter.INSTANCE);
        } else {
            try {
                return FileUtils.readLines(inputFeatureFilesFolder, StandardCharsets.UTF_8).stream().map(File::new).collect(Collectors.toList());
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    protected abstract String getTrainingFilename();

    protected void writeAdditionalInfo() {

    }

    /**
     * touch guarantees the training file exists, even as an empty file, before anything is
     * appended to it.
     */
    protected File createFeatureFile() {
        File res = new File(outputFeatureFileFolder, getTrainingFilename());

        if (!res.exists()) {
            try {
                FileUtils.touch(res);
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
        return res;
    }

    /**
     * The output folder is deleted and then recreated with mkdir, which does not create missing
     * parents.
     */
    private void recreateOutputFolder() {
        try {
            AutoMlFileUtils.deleteFolderIfExists(this.outputFeatureFileFolder);
        } catch (IOException e) {
            throw new SdkException(e);
        }
        this.outputFeatureFileFolder.mkdir();
    }
}
