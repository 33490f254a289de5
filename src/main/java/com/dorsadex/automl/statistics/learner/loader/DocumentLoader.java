package com.dorsadex.automl.statistics.learner.loader;

import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

/**
 * Abstract class, extended by any loader, which would load results from file. Implements interface, which map file
 * results to its model representation
 */
public abstract class DocumentLoader {

    /**
     * File reader, used to read file with documents, related to an entity, and map it to its entity model
     */
    protected StatisticsFileReader<List<EvaluationFieldResult>> statisticsFileReader;

    /**
     * Filter to filter files in directory, which should be searched
     */
    protected IOFileFilter fileFilter;

    /**
     * Constructor method, which is used to set up object with corresponding file reader and filter
     *
     * @param statisticsFileReader instance of file reader, required to transform file data to its model
     * @param fileFilter           instance of filter, with help of which one should be able to specify files to search
     */
    protected DocumentLoader(final StatisticsFileReader statisticsFileReader, final IOFileFilter fileFilter) {
        // The raw reader is stored as a reader of List<EvaluationFieldResult> without a check, so
        // a reader yielding another type fails only when its result is used.
        this.statisticsFileReader = statisticsFileReader;
        this.fileFilter = fileFilter;
    }

    /**
     * Abstract method, extended by implementations, which would specify logic of results loading
     *
     * @param pathToSearch path to directory, where files with results should be found
     * @return {@link List} of loaded evaluation results
     */
    public abstract <T> List<T> load(String pathToSearch);

    /**
     * Returns visible files under the given directory, that match {@link #fileFilter}
     *
     * @return list of files
     */
    protected Collection<File> getFilesByFilter(final String pathToSearch) {
        // Searches recursively: the second filter picks which subdirectories to enter, so hidden
        // directories are skipped, while fileFilter alone decides which files match.
        return FileUtils.listFiles(new File(pathToSearch), fileFilter, HiddenFileFilter.VISIBLE);
    }

}
