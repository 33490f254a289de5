/*
 * Computes per-term log-count ratios between a positive and a negative class and writes them as a
 * term,ratio CSV. Both count files are loaded through TokenTfidfCsvExtractor, and their terms are
 * merged in first-seen order. Each term's ratio is the log of its smoothed positive share over its
 * smoothed negative share. The CAS is not read, so each process call rewrites the same output.
 */
package com.dorsadex.nlp.uima.pipeline.dividends.classifier;

import com.google.common.base.Charsets;
import com.google.common.collect.Multiset;
import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.DoubleStream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class TrainNbSvmAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_POSITIVE_CLASS_TFIDF_FILE = "posTfidfFile";
    public static final String PARAM_NEGATIVE_CLASS_TFIDF_FILE = "negTfidfFile";
    public static final String PARAM_OUTPUT_FILE = "outputFile";

    @ConfigurationParameter(name = PARAM_POSITIVE_CLASS_TFIDF_FILE, mandatory = true)
    private String posTfidfFile;

    @ConfigurationParameter(name = PARAM_NEGATIVE_CLASS_TFIDF_FILE, mandatory = true)
    private String negTfidfFile;

    @ConfigurationParameter(name = PARAM_OUTPUT_FILE, mandatory = true)
    private String outputFile;


    public static AnalysisEngineDescription getDescription(String posTfidfFile, String negTfidfFile, String outputFile)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(TrainNbSvmAnnotator.class,
                TrainNbSvmAnnotator.PARAM_POSITIVE_CLASS_TFIDF_FILE, posTfidfFile,
                TrainNbSvmAnnotator.PARAM_NEGATIVE_CLASS_TFIDF_FILE, negTfidfFile,
                TrainNbSvmAnnotator.PARAM_OUTPUT_FILE, outputFile);
    }


    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            try (CSVPrinter printer = CSVFormat.RFC4180
                    .withHeader("term", "ratio")
                    .print(Files.newWriter(new File(outputFile), Charsets.UTF_8))) {
                TokenTfidfCsvExtractor posExtractor = TokenTfidfCsvExtractor.load(new File(posTfidfFile));
                TokenTfidfCsvExtractor negExtractor = TokenTfidfCsvExtractor.load(new File(negTfidfFile));

                Multiset<String> posData = posExtractor.getData();
                Multiset<String> negData = negExtractor.getData();
                // Positive terms come first, then negative-only terms, which sets the order of the
                // output rows.
                Set<String> termSet = new LinkedHashSet<>();
                termSet.addAll(posData.elementSet());
                termSet.addAll(negData.elementSet());
                List<String> termList = new ArrayList<>(termSet);

                double[] posCounts = new double[termList.size()];
                double[] negCounts = new double[termList.size()];

                for (int i = 0; i < termList.size(); i++) {
                    String term = termList.get(i);
                    // Adding one to every count keeps both shares above zero, so the division and
                    // the logarithm below stay finite even for terms seen in only one class.
                    posCounts[i] = 1 + posData.count(term);
                    negCounts[i] = 1 + negData.count(term);
                }
                double posSum = DoubleStream.of(posCounts).sum();
                double negSum = DoubleStream.of(negCounts).sum();
                for (int i = 0; i < termList.size(); i++) {
                    // For example, smoothed counts of 3 out of a positive total of 10 and 1 out of
                    // a negative total of 5 give odds of 0.3 / 0.2 = 1.5 and a ratio of ln 1.5,
                    // about 0.405. Positive ratios mark terms relatively more frequent in the
                    // positive file; negative ratios mark terms relatively more frequent in the
                    // negative file.
                    double odds = (posCounts[i] / posSum) / (negCounts[i] / negSum);
                    double ratio = Math.log(odds);
                    printer.printRecord(termList.get(i), ratio);
                }
            }
        } catch (IOException ex) {
            throw new AnalysisEngineProcessException(ex);
        }
    }

}
