/*
 * Loads every matching file under a directory in parallel, parses each one into field results with
 * the statistics reader, and groups them into one DocumentResult per file name. By default the
 * constructors chain down to a suffix filter on DEFAULT_DOCUMENT_SUFFIX and the JSON field-result
 * reader. The results come back in the map's iteration order, not in the order the files were
 * listed.
 */
package com.dorsadex.ml.statistics.learner.loader.impl;

import com.google.gson.JsonSyntaxException;
import com.dorsadex.ml.statistics.exception.ReadFromFileFailureException;
import com.dorsadex.ml.statistics.learner.loader.DocumentLoader;
import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.ml.statistics.learner.reader.impl.JsonFieldResultStatisticsFileReader;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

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

public class DocumentResultLoader extends DocumentLoader {
    public static final String DEFAULT_DOCUMENT_SUFFIX = ".documentResult.json";

    public DocumentResultLoader() {
        this(DEFAULT_DOCUMENT_SUFFIX);
    }

    public DocumentResultLoader(String fileMask) {
        this(new SuffixFileFilter(fileMask));
    }

    public DocumentResultLoader(IOFileFilter fileFilter) {
        this(new JsonFieldResultStatisticsFileReader(), fileFilter);
    }

    public DocumentResultLoader(StatisticsFileReader fileReader, IOFileFilter fileFilter) {
        super(fileReader, fileFilter);
    }

    public DocumentResultLoader(StatisticsFileReader fileReader) {
        super(fileReader, new SuffixFileFilter(DEFAULT_DOCUMENT_SUFFIX));
    }

    @Override
    public List<DocumentResult> load(String dirPath) {
        Map<String, List<FieldResult>> documentResults = new ConcurrentHashMap<>();
        Collection<File> files;
        try {
            files = getFilesByFilter(dirPath);
        } catch (IllegalArgumentException e) {
            throw new ReadFromFileFailureException(e.getMessage());
        }
        files.parallelStream().forEach(file -> {
            // Files with the same name in different subdirectories share one key, so their field
            // results are merged into one list. The list is synchronized because parallel tasks
            // may add to it at the same time.
            documentResults.putIfAbsent(file.getName(), Collections.synchronizedList(new ArrayList<>()));
            try {
                List<FieldResult> fieldResults = statisticsFileReader.read(file.toPath());
                documentResults.get(file.getName()).addAll(fieldResults);
            } catch (IOException | JsonSyntaxException e) {
                throw new ReadFromFileFailureException(e.getMessage());
            }
        });
        return documentResults.entrySet().parallelStream()
                .map(entry -> new DocumentResult(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

}
