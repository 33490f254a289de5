/*
 * Trains a multinomial naive Bayes table from per-category term count files and writes it as CSV.
 * initialize reads a JSON map from each category to its count file. process loads each file
 * through TokenTfidfCsvExtractor and keeps only the terms also found in a df file beside each
 * category file. It then writes one DOCUMENTS row of class priors, followed by one row per term of
 * add-one-smoothed term probabilities, with the sorted categories as columns. The CAS is not read,
 * so each process call rewrites the same output from the same inputs.
 */
package com.dorsadex.nlp.uima.pipeline.dividends.classifier;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class TrainMnbAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_OUTPUT_FILE = "outputFile";
    public static final String PARAM_DATA_SET_JSON = "posTfidfFile";

    private static final String TFIDF_EXTRACTOR_FILE_SUFFIX = "_tfidf_extractor.dat";

    @ConfigurationParameter(name = PARAM_DATA_SET_JSON)
    private String dataSetJson;

    @ConfigurationParameter(name = PARAM_OUTPUT_FILE)
    private String outputFile;

    /**
     * Replaced by the parsed JSON in initialize; it maps each category name to the path of its
     * count file.
     */
    private Map<String, String> trainingSetByCategory = new HashMap<>();

    public static AnalysisEngineDescription getDescription(String dataSetJson, String outputFile)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(TrainMnbAnnotator.class, PARAM_DATA_SET_JSON,
                dataSetJson, PARAM_OUTPUT_FILE, outputFile);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            trainingSetByCategory = (Map<String, String>) JsonSerializationUtil.readObjectFromString(dataSetJson);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Sorting fixes one column order shared by the header, the DOCUMENTS row and every term
        // row.
        List<String> categories = trainingSetByCategory.keySet().stream()
                .sorted()
                .collect(Collectors.toList());

        List<String> header = new ArrayList<>(Arrays.asList("term"));
        header.addAll(categories);

        try {
            try (CSVPrinter printer = CSVFormat.RFC4180
                    .withHeader(header.toArray(new String[header.size()]))
                    .print(Files.newWriter(new File(outputFile), Charsets.UTF_8))) {
                int documentsCount = 0;
                Set<String> termSet = new LinkedHashSet<>();

                // Only the term set of the df data is used, so several categories that share a
                // folder, and so the same df file, do not change the result.
                TokenTfidfCsvExtractor dfExtractor = TokenTfidfCsvExtractor.load(dfFiles(trainingSetByCategory.values())
                        .toArray(new File[0]));
                Multiset<String> dfData = dfExtractor.getData();

                Map<String, TokenTfidfCsvExtractor> tfidfByCategory = new HashMap<>();
                for(String category : categories) {
                    TokenTfidfCsvExtractor tfidfExtractor = TokenTfidfCsvExtractor.load(
                            new File(trainingSetByCategory.get(category)));
                    termSet.addAll(tfidfExtractor.getData());
                    tfidfByCategory.put(category, tfidfExtractor);
                    documentsCount += tfidfExtractor.getDocumentCount();
                }

                // Terms keep the order in which they were first seen across categories, filtered
                // to those present in the df files.
                List<String> termList = new ArrayList<>(termSet);
                termList.retainAll(dfData.elementSet());
                Map<String, double[]> odTermWeightsByCategory = new HashMap<>();
                for(String category : categories) {
                    Multiset<String> tfidfData = tfidfByCategory.get(category).getData();
                    // Starting the sum at the vocabulary size accounts for the one added to each
                    // term. For three terms with counts 2, 0 and 1, the sum is 6 and the weights
                    // are 3/6, 1/6 and 2/6, which add up to 1. An unseen term still gets a nonzero
                    // weight.
                    double sum = termList.size();
                    double[] termWeights = new double[termList.size()];
                    for (int i = 0; i < termList.size(); i++) {
                        double count = tfidfData.count(termList.get(i));
                        termWeights[i] = count + 1;
                        sum += count;
                    }
                    for (int i = 0; i < termList.size(); i++) {
                        termWeights[i] = termWeights[i] / sum;
                    }
                    odTermWeightsByCategory.put(category, termWeights);
                }

                List<Object> documentsRecord = Lists.newArrayList("DOCUMENTS");
                for(String category : categories) {
                    // Each prior is the category's document count divided by the total over all
                    // categories; for example, 30 and 70 documents give 0.3 and 0.7.
                    documentsRecord.add((double)tfidfByCategory.get(category).getDocumentCount() / documentsCount);
                }
                printer.printRecord(documentsRecord.toArray());

                // Index i lines up with termList because every weight array was filled in termList
                // order.
                for (int i = 0; i < termList.size(); i++) {
                    String term = termList.get(i);
                    List<Object> termRecord = Lists.newArrayList(term);
                    for(String category : categories) {
                        double[] termWeights = odTermWeightsByCategory.get(category);
                        termRecord.add(termWeights[i]);
                    }
                    printer.printRecord(termRecord);
                }
            }
        } catch (IOException ex) {
            throw new AnalysisEngineProcessException(ex);
        }
    }

    /**
     * Maps each count file path to a file named df_tfidf_extractor.dat in the same directory.
     */
    private static List<File> dfFiles(Collection<String> tfidfFiles) {
        return tfidfFiles.stream()
                .map(Paths::get)
                .map(path -> path.getParent().resolve("df" + TFIDF_EXTRACTOR_FILE_SUFFIX))
                .map(Path::toFile)
                .collect(Collectors.toList());
    }

}
