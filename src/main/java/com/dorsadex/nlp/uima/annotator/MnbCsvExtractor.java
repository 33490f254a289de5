/*
 * Parses a CSV of per-category probabilities into three pieces of state, all filled by load. The
 * category names come from the header after its first column. The document shares come from the
 * row whose first cell is DOCUMENTS, and every other row becomes a term-to-probabilities entry.
 * Each row's values keep their column order, so index i of any list matches category i of
 * getCategories. The constructor is private, so load is the only way to build an instance, and the
 * instance is complete once load returns.
 */
package com.dorsadex.nlp.uima.annotator;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;

/**
 * Reads the multinomial naive Bayes ratio file MnbRatioCalculator writes: a header "term" followed
 * by the categories, a first row "DOCUMENTS" with the document share of each category, then one
 * row per term with its probability in each category.
 */
public class MnbCsvExtractor {

    private static final String DOCUMENTS_ROW = "DOCUMENTS";

    private final List<String> categories;
    private final List<Double> documents = new ArrayList<>();
    private final Map<String, List<Double>> ratios = new HashMap<>();

    private MnbCsvExtractor(List<String> categories) {
        this.categories = categories;
    }

    public static MnbCsvExtractor load(File ratioFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(ratioFile.toPath(), StandardCharsets.UTF_8);
             CSVParser parser = CSVFormat.RFC4180.withFirstRecordAsHeader().parse(reader)) {
            List<String> header = new ArrayList<>(parser.getHeaderMap().keySet());
            // The first header column holds the term label, so it is left out; subList gives a
            // view over header, not a copy.
            MnbCsvExtractor extractor = new MnbCsvExtractor(header.subList(1, header.size()));
            for (CSVRecord record : parser) {
                List<Double> values = new ArrayList<>();
                // Starts at 1 to skip the label cell; a cell that isn't a number makes
                // Double.valueOf throw NumberFormatException out of load.
                for (int i = 1; i < record.size(); i++) {
                    values.add(Double.valueOf(record.get(i)));
                }
                if (DOCUMENTS_ROW.equals(record.get(0))) {
                    extractor.documents.addAll(values);
                } else {
                    // A term that appears in two rows keeps the values of its last row.
                    extractor.ratios.put(record.get(0), values);
                }
            }
            return extractor;
        }
    }

    public List<String> getCategories() {
        return categories;
    }

    public List<Double> getDocuments() {
        return documents;
    }

    /**
     * The probabilities of a term in each category, or null for a term the file doesn't hold.
     */
    public List<Double> getRatio(String term) {
        return ratios.get(term);
    }
}
