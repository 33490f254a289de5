/*
 * Base for loaders that collect result files under a directory: subclasses implement load and call
 * getFilesByFilter, which walks the directory and its visible subdirectories, keeping the files
 * that fileFilter accepts. Each kept file is then parsed with the shared statisticsFileReader.
 */
package com.dorsadex.ml.statistics.learner.loader;

import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.File;
import java.util.Collection;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;

public abstract class DocumentLoader {
    protected StatisticsFileReader<List<FieldResult>> statisticsFileReader;
    protected IOFileFilter fileFilter;

    protected DocumentLoader(StatisticsFileReader statisticsFileReader, IOFileFilter fileFilter) {
        this.statisticsFileReader = statisticsFileReader;
        this.fileFilter = fileFilter;
    }

    public abstract <T> List<T> load(String dirPath);

    protected Collection<File> getFilesByFilter(String dirPath) {
        return FileUtils.listFiles(new File(dirPath), fileFilter, HiddenFileFilter.VISIBLE);
    }

}
