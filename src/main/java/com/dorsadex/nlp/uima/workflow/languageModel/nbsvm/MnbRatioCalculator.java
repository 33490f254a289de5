/*
 * Builds a CSV of multinomial naive Bayes statistics from per-category token count files.
 * calculate() loads every category's counts, keeps only the tokens found in the df files stored
 * beside the training files, and computes each category's share of all documents. It then computes
 * add-one smoothed token probabilities per category and writes everything out. The CSV has a
 * header of "term" plus the sorted category names, then a DOCUMENTS row of category shares, then
 * one row per kept token. IOExceptions are rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.TokenTfidfCsvExtractor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class MnbRatioCalculator {

    private static final String DOCUMENTS_HEADER = "DOCUMENTS";
    private static final String TERM_HEADER = "term";
    private static final String TFIDF_EXTRACTOR_FILE_SUFFIX = "_tfidf_extractor.dat";

    /**
     * Maps each category name to the path of its token count file; each path needs a parent
     * folder, which must also hold the df file.
     */
    private Map<String, String> trainingSetByCategory;
    private Path outputFile;

    public MnbRatioCalculator(Map<String, String> trainingSetByCategory, Path outputFile) {

        this.trainingSetByCategory = trainingSetByCategory;
        this.outputFile = outputFile;
    }

    public void calculate() {
        // Sorting fixes both the column order of the CSV and the order in which tokens are first
        // collected.
        List<String> categories = trainingSetByCategory.keySet().stream().sorted().collect(Collectors.toList());
        try {
            int documentCount = 0;
            // Insertion order is kept, so tokens appear in the order first met across the sorted
            // categories, and that becomes the CSV row order.
            Set<String> uniqueTokens = new LinkedHashSet<>();
            Map<String, TokenTfidfCsvExtractor> dataByCategory = new HashMap<>();
            for (String category : categories) {
                TokenTfidfCsvExtractor data = TokenTfidfCsvExtractor.load(new File(trainingSetByCategory.get(category)));
                // Adding the multiset into a set keeps each distinct token once, whatever its
                // count.
                uniqueTokens.addAll(data.getData());
                dataByCategory.put(category, data);
                // The sum over all categories is the denominator for the category shares.
                documentCount += data.getDocumentCount();
            }
            List<String> allTokens = filterTokensByDocumentFrequencies(uniqueTokens);
            // Example: categories with 30 and 70 documents give shares 0.3 and 0.7.
            Map<String, Double> categoryToPercentage = calculateCategoryParts(categories, documentCount, dataByCategory);
            Map<String, List<Double>> probPerCategory = calculateProbabilities(categories, dataByCategory, allTokens);
            printRatios(categories, probPerCategory, allTokens, categoryToPercentage);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private Map<String, Double> calculateCategoryParts(List<String> categories,
                                                       double documentCount,
                                                       Map<String, TokenTfidfCsvExtractor> dataByCategory) {
        // The count arrives as a double, so dividing by zero would yield NaN or Infinity rather
        // than fail; this check makes an empty training set fail loudly instead.
        if(documentCount == 0){
            throw new IllegalArgumentException("Number of documents can't be zero");
        }
        Map<String, Double> categoryToPercentage = new HashMap<>();
        for (String category : categories) {
            categoryToPercentage.put(category, dataByCategory.get(category).getDocumentCount() / documentCount);
        }
        return categoryToPercentage;
    }

    private Map<String, List<Double>> calculateProbabilities(List<String> categories,
                                                             Map<String, TokenTfidfCsvExtractor> dataByCategory,
                                                             List<String> allTokens) {
        Map<String, List<Double>> probPerCategory = new HashMap<>();
        for (String category : categories) {
            Multiset<String> value = dataByCategory.get(category).getData();
            // Starting at the vocabulary size pays for the +1 given to every token, so each
            // category's probabilities sum to 1. Example: counts 2, 0, 1 over 3 tokens give 3, 1,
            // 2 over a total of 6, that is 0.5, 0.167, 0.333.
            double total = allTokens.size();

            List<Double> occurrences = Lists.newArrayListWithExpectedSize(allTokens.size());

            for (String token : allTokens) {
                // Tokens absent from this category count as 0 and still get probability 1/total.
                double count = value.count(token);
                occurrences.add(count + 1);
                total += count;
            }
            // Each list is indexed like allTokens; printRatios relies on that alignment.
            probPerCategory.put(category, calculateProbabilitiesPerCategory(occurrences, total));
        }
        return probPerCategory;
    }

    private List<Double> calculateProbabilitiesPerCategory(List<Double> occurrences, double total) {
        return occurrences.stream().map(occurrence -> occurrence / total).collect(Collectors.toList());
    }

    private void printRatios(List<String> categories,
                             Map<String, List<Double>> probPerCategory,
                             List<String> allTokens,
                             Map<String, Double> dataPercentage) throws IOException {

        List<String> header = Lists.newArrayList(TERM_HEADER);
        header.addAll(categories);
        String[] headers = header.toArray(new String[header.size()]);

        // The header row is written first; closing the printer also closes the underlying writer,
        // and any existing output file is overwritten.
        try (CSVPrinter printer = CSVFormat.RFC4180.withHeader(headers)
                .print(Files.newWriter(outputFile.toFile(), StandardCharsets.UTF_8))) {

            List<Object> firstRow = Lists.newArrayList(DOCUMENTS_HEADER);
            for (String category : categories) {
                firstRow.add(dataPercentage.get(category));
            }
            printer.printRecord(firstRow.toArray());

            // Index i picks the same token's probability from every category's list.
            for (int i = 0; i < allTokens.size(); i++) {
                String token = allTokens.get(i);
                List<Object> row = Lists.newArrayList(token);
                for (String category : categories) {
                    row.add(probPerCategory.get(category).get(i));
                }
                printer.printRecord(row);
            }
        }
    }

    /**
     * Keeps the input order and drops every token that is not an element of the df data loaded
     * from all df files in one call.
     */
    private List<String> filterTokensByDocumentFrequencies(Collection<String> tokens) throws IOException {
        List<String> filtered = new ArrayList<>(tokens);
        List<File> dfFiles = getDfFiles(trainingSetByCategory.values());
        Set<String> dfTermsToKeep = TokenTfidfCsvExtractor.load(Iterables.toArray(dfFiles, File.class)).getElements();
        filtered.retainAll(dfTermsToKeep);
        return filtered;
    }

    private List<File> getDfFiles(Collection<String> tfFiles) {
        // Each training file maps to "df_tfidf_extractor.dat" in its own folder.
        return tfFiles.stream()
                .map(tfFile -> Paths.get(tfFile).getParent().resolve("df" + TFIDF_EXTRACTOR_FILE_SUFFIX))
                .map(Path::toFile)
                .collect(Collectors.toList());
    }
}
