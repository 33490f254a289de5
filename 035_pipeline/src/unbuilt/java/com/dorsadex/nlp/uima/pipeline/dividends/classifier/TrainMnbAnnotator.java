/*
 * Builds a multinomial Naive Bayes table from per-category token data and writes it as CSV.
 * initialize parses the configured JSON into a map from category to file. process loads each file
 * with TokenTfidfCsvExtractor, merges their tokens into one vocabulary, computes add-one-smoothed
 * token probabilities and document-share priors per category, and writes one prior row followed by
 * one row per token. Header and values take their category columns from one sorted list, so they
 * stay aligned. The CAS content is never read, and every process call rewrites the whole output
 * file.
 */
package com.dorsadex.nlp.uima.pipeline.dividends.classifier;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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

    /**
     * Holds JSON text itself, not a path; initialize parses it into trainingSetByCategory.
     */
    @ConfigurationParameter(
            name = PARAM_DATA_SET_JSON
    )
    private String dataSetJson;

    @ConfigurationParameter(
            name = PARAM_OUTPUT_FILE
    )
    private String outputFile;

    /**
     * Category name to the path of that category's token CSV; replaced wholesale in initialize.
     */
    private Map<String, String> trainingSetByCategory = new HashMap<>();

    public static AnalysisEngineDescription getDescription(String dataSetJsonPath, String outputFilePath) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                TrainMnbAnnotator.class,
                PARAM_DATA_SET_JSON, dataSetJsonPath,
                PARAM_OUTPUT_FILE, outputFilePath
        );
    }

    @Override
    public void initialize(final UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        try {
            trainingSetByCategory = JsonSerializationUtil.readObjectFromString(dataSetJson);
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void process(final JCas jCas) throws AnalysisEngineProcessException {
        // Sorting fixes one column order, which is reused for the header, the prior row and every
        // token row.
        List<String> categories = trainingSetByCategory.keySet().stream().sorted().collect(Collectors.toList());

        List<String> header = new ArrayList<>(Arrays.asList("term"));
        header.addAll(categories);

        try (final CSVPrinter csvPrinter = CSVFormat.RFC4180
                .withHeader(header.toArray(new String[header.size()]))
                .print(Files.newWriter(new File(outputFile), Charsets.UTF_8))) {

            int totalDocuments = 0;

            // LinkedHashSet drops tokens that several categories share while keeping first-seen
            // order, so rows follow category order, then each multiset's iteration order.
            Set<String> uniqueTokens = new LinkedHashSet<>();
            final Map<String, TokenTfidfCsvExtractor> extractorByCategory = new HashMap<>();

            for (String category : categories) {
                final TokenTfidfCsvExtractor extractor 
                        = TokenTfidfCsvExtractor.load(new File(trainingSetByCategory.get(category)));
                
                uniqueTokens.addAll(extractor.getData());

                extractorByCategory.put(category, extractor);
                totalDocuments += extractor.getDocumentCount();
            }

            final List<String> tokens = new ArrayList<>(uniqueTokens);

            // category -> smoothed token probabilities
            final Map<String, double[]> data = new HashMap<>();

            for (String category : categories) {
                final Multiset<String> tokenMultiset = extractorByCategory.get(category).getData();
                // Add-one smoothing: each of the V vocabulary tokens gets one extra count, so the
                // denominator starts at V and then adds every real count. E.g. V=3 with counts
                // 2,0,1 gives a total of 6 and probabilities 3/6, 1/6, 2/6, which sum to 1.
                final double unknownValue = tokens.size(); //add_one smoothing
                double totalTokenCount = unknownValue;

                final double[] tfidf = new double[tokens.size()];

                for (int i = 0; i < tokens.size(); i++) {
                    final int count = tokenMultiset.count(tokens.get(i));
                    tfidf[i] = count + 1.0;
                    totalTokenCount += count;
                }

                // Normalising needs the final total, hence a second pass over the array.
                for (int i = 0; i < tokens.size(); i++) {
                    tfidf[i] /= totalTokenCount;
                }

                data.put(category, tfidf);
            }

            // First data row holds the class priors, each category's document count over all
            // documents; e.g. 30 and 10 documents give 0.75 and 0.25.
            List<Object> records = Lists.newArrayList("DOCUMENTS");

            for (String category : categories) {
                records.add((double) extractorByCategory.get(category).getDocumentCount() / totalDocuments);
            }

            csvPrinter.printRecord(records.toArray());

            // Index i lines up with every category's array, because all arrays were filled in the
            // same vocabulary order.
            for (int i = 0; i < tokens.size(); i++) {
                final String token = tokens.get(i);

                records = Lists.newArrayList(token);

                for (String category : categories) {
                    records.add(data.get(category)[i]);
                }

                csvPrinter.printRecord(records);
            }

        } catch (IOException e) {
            // Failures opening or writing the output file surface as processing errors.
            throw new AnalysisEngineProcessException(e);
        }
    }
}
