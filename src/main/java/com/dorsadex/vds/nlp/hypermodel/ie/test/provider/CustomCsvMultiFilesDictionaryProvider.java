/*
 * Builds one keyword dictionary from the regular files under a resource's path, searched through
 * subdirectories too, by parsing each file as CSV and collecting the chosen column indexes of
 * every record into one set. getDictionary runs the walk and opens each file, and parseKeywords
 * reads the values out of one parser. Call setCsvColumnsToCollect before getDictionary to change
 * which columns are read. The values from all files go into one HashSet, so a keyword that appears
 * more than once is kept only once.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.provider;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Simple dictionary provider which extracts requested columns from csv files
 */
public class CustomCsvMultiFilesDictionaryProvider implements DictionaryProvider<String> {

    protected Resource resource;
    protected CSVFormat.Predefined csvFileFormat;
    /**
     * Zero-based column indexes read from every record, with {0} as the default.
     */
    protected int[] csvColumnsToCollect;

    public CustomCsvMultiFilesDictionaryProvider(Resource resource) {
        this.resource = resource;
        this.csvColumnsToCollect = new int[]{0};
        this.csvFileFormat = CSVFormat.Predefined.Default;
    }

    @Override
    public Collection<String> getDictionary() {
        Set<String> keywords = new HashSet<>();
        // Files.walk goes into subdirectories, and try-with-resources closes the stream. The
        // isFile filter drops directories, including the root path itself.
        try (Stream<Path> paths = Files.walk(resource.getPath())) {
            paths.filter(p -> p.toFile().isFile())
                    .forEach(file -> {
                        try (
                                Reader reader = new FileReader(file.toFile());
                                CSVParser parser = new CSVParser(reader, csvFileFormat.getFormat())) {
                            keywords.addAll(parseKeywords(parser));
                        } catch (IOException ioException) {
                            // The lambda can't throw a checked IOException, so the error is
                            // wrapped. The message names the resource, not the file that failed,
                            // and the first failure ends the whole walk.
                            throw new SdkException(String.format("Error reading file %s.", resource), ioException);
                        }
                    });
            return keywords;
        } catch (IOException ioException) {
            throw new SdkException(String.format("Error getting files from resource %s.", resource), ioException);
        }
    }

    protected Collection<String> parseKeywords(CSVParser parser) {
        Collection<String> keywords = new HashSet<>();
        for (CSVRecord record : parser) {
            for (int column : csvColumnsToCollect) {
                // A column past the end of a short record is skipped for that record only. For
                // example, with columns {0, 2}, a record with two fields yields only field 0.
                if (record.size() > column) {
                    String keyword = record.get(column);
                    keywords.add(keyword);
                }
            }
        }
        return keywords;
    }

    public CustomCsvMultiFilesDictionaryProvider setCsvColumnsToCollect(int... csvColumnsToCollect) {
        this.csvColumnsToCollect = csvColumnsToCollect;
        return this;
    }
}
