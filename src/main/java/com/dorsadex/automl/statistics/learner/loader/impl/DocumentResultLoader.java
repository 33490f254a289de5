package com.dorsadex.automl.statistics.learner.loader.impl;

import com.google.gson.JsonSyntaxException;
import com.dorsadex.automl.statistics.exception.ReadFromFileFailureException;
import com.dorsadex.automl.statistics.learner.loader.DocumentLoader;
import com.dorsadex.automl.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.automl.statistics.learner.reader.impl.JsonFieldResultStatisticsFileReader;
import com.dorsadex.automl.statistics.pr.model.EvaluationDocumentResult;
import com.dorsadex.automl.statistics.pr.model.EvaluationFieldResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Loader, that is used to load document results from file and create data model objects {@link EvaluationDocumentResult}
 */
public class DocumentResultLoader extends DocumentLoader {

    /**
     * Default suffix of file with document results, with help of which one can specify what files with document
     * results should be loaded
     */
    public static final String DEFAULT_DOCUMENT_SUFFIX = ".documentResult.json";

    /**
     * Constructs document result loader.
     * <p>
     * Loads file, which have suffix {@link #DEFAULT_DOCUMENT_SUFFIX} and uses default {@link StatisticsFileReader} to read
     * file contents.
     * </p>
     */
    public DocumentResultLoader() {
        this(DEFAULT_DOCUMENT_SUFFIX);
    }

    /**
     * Constructs document result loader.
     * <p>
     * Uses default file reader to load information from file
     * </p>
     *
     * @param suffix suffix of a files, where document results information is stored
     */
    public DocumentResultLoader(final String suffix) {
        // The chain ends in the two-argument constructor: the suffix becomes a SuffixFileFilter,
        // then the JSON field-result reader is added.
        this(new SuffixFileFilter(suffix));
    }

    /**
     * Constructs document result loader.
     * <p>
     * Uses default file reader to load {@link EvaluationDocumentResult}
     * </p>
     *
     * @param fileFilter filter to filter files
     */
    public DocumentResultLoader(final IOFileFilter fileFilter) {
        this(new JsonFieldResultStatisticsFileReader(), fileFilter);
    }

    /**
     * Constructs document result loader.
     *
     * @param statisticsFileReader reader to use to read files in specified folder
     * @param filenameFilter       filter to filter required files
     */
    public DocumentResultLoader(final StatisticsFileReader statisticsFileReader, final IOFileFilter filenameFilter) {
        super(statisticsFileReader, filenameFilter);
    }

    /**
     * Constructs document result loader
     * <p>
     * Uses default suffix
     * </p>
     *
     * @param statisticsFileReader reader to use to read information from file
     */
    public DocumentResultLoader(final StatisticsFileReader statisticsFileReader) {
        this(statisticsFileReader, new SuffixFileFilter(DEFAULT_DOCUMENT_SUFFIX));
    }

    /**
     * {@inheritDoc}
     *
     * @param pathToSearch path to directory with document results, related to a specific entity
     * @return list of document results, one per file name
     * @throws ReadFromFileFailureException if pathToSearch is incorrect or a file cannot be read
     */
    @Override
    public List<EvaluationDocumentResult> load(final String pathToSearch) {
        // A concurrent map, because files are read on a parallel stream. Keys are bare file names,
        // so files with the same name in different subdirectories share one entry.
        final Map<String, List<EvaluationFieldResult>> fileNameToFileResultList = new ConcurrentHashMap<>();
        Collection<File> documentResultFiles;
        try {
            // Only IllegalArgumentException from the listing is converted; its message is kept,
            // its cause is not.
            documentResultFiles = getFilesByFilter(pathToSearch);
        } catch (IllegalArgumentException e) {
            throw new ReadFromFileFailureException(e.getMessage());
        }

        // A read or JSON syntax failure in any file aborts the whole load with
        // ReadFromFileFailureException, and the results of other files are discarded.
        documentResultFiles.parallelStream().forEach(file -> {
            // Created before reading, so a file whose read returns an empty list still yields a
            // document with no fields.
            fileNameToFileResultList.putIfAbsent(file.getName(), Collections.synchronizedList(new ArrayList<>()));
            try {
                List<EvaluationFieldResult> readValues = statisticsFileReader.read(file.toPath());
                fileNameToFileResultList.get(file.getName()).addAll(readValues);
            } catch (IOException | JsonSyntaxException e) {
                throw new ReadFromFileFailureException(e.getMessage());
            }
        });

        // One document result per distinct file name, in the map's hash order rather than file
        // order; an empty directory gives an empty list.
        return fileNameToFileResultList.entrySet().parallelStream()
            .map(entry -> new EvaluationDocumentResult(entry.getKey(), entry.getValue())).collect(Collectors.toList());
    }

}
