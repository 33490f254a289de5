/*
 * Loads document results from a directory tree. Each visible file that matches the filter is read
 * as a JSON list of field results, including files in non-hidden subdirectories. Files are grouped
 * by bare file name, so files with the same name in different directories merge into one document
 * result.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class DocumentResultsLoader {
    public static final String DEFAULT_DOCUMENT_RESULT_SUFFIX = ".documentResult.json";
    private JsonFieldResultReader fieldResultReader = new JsonFieldResultReader();
    private IOFileFilter fileFilter;

    public DocumentResultsLoader() {
        this(DEFAULT_DOCUMENT_RESULT_SUFFIX);
    }

    public DocumentResultsLoader(String fileSuffix) {
        this(new SuffixFileFilter(fileSuffix));
    }

    public DocumentResultsLoader(IOFileFilter fileFilter) {
        this.fileFilter = fileFilter;
    }

    public List<DocumentResult> load(Path basePath) {
        Map<String, List<FieldResult>> documentResults = new HashMap<>();

        Collection<File> files = getDocumentResultFiles(basePath);
        files.forEach(file -> {
            if (!documentResults.containsKey(file.getName())) {
                documentResults.put(file.getName(), new ArrayList<>());
            }
            try {
                // Reads with the platform default charset; any read failure aborts the whole load,
                // wrapped in a RuntimeException.
                String content = FileUtils.readFileToString(file);
                List<FieldResult> fieldResults = fieldResultReader.read(content);
                documentResults.get(file.getName()).addAll(fieldResults);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });

        // The documents come from a HashMap, so their order in the returned list is unspecified.
        return documentResults.entrySet()
                .stream()
                .map(entry -> new DocumentResult(entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    private Collection<File> getDocumentResultFiles(Path basePath) {
        // This directory filter makes commons-io descend into visible subdirectories and skip
        // hidden ones.
        return FileUtils.listFiles(basePath.toFile(),
                fileFilter,
                HiddenFileFilter.VISIBLE);
    }

}
