/*
 * Trains a two-class NB-SVM ratio table and writes it as a term,ratio CSV. init reads the positive
 * and negative class names from the parameters and loads each class's tf model. It also loads a
 * vocabulary from the df files of every entry in inputDir and builds an NbSvmRatioCalculator from
 * these. execute then runs the calculator and prints one row per token, so init must finish before
 * execute.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.collect.Multiset;
import com.google.common.io.Files;
import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.TokenTfidfCsvExtractor;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TrainNbSvmTask extends BaseTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_INPUT_DIR = "inputDir";
    public static final String PARAM_OUTPUT_FILE = "outputFile";
    private static final String DF_DAT_FILE_NAME = "df_tfidf_extractor.dat";

    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;
    @Parameter(PARAM_OUTPUT_FILE)
    private String outputFile;

    /**
     * Loaded once in init and shared with the calculator.
     */
    private Multiset<String> posTermFreq;
    private Multiset<String> negTermFreq;
    private NbSvmRatioCalculator nbSvmRatioCalculator;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        String positiveClassName = (String) params.get("positiveClass");
        String negativeClassName = (String) params.get("negativeClass");

        // inputDir is joined to the class name without a separator; folder names from NbSvmUtils
        // end in a slash for this.
        String posTfidfFile = TfIdfFEAnnotator.tfModelPath(inputDir + positiveClassName);
        String negTfidfFile = TfIdfFEAnnotator.tfModelPath(inputDir + negativeClassName);
        // The vocabulary comes from all entries of inputDir, not only the two classes compared.
        File[] df = getDfFiles(Paths.get(inputDir));
        Set<String> termsToKeep = TokenTfidfCsvExtractor.load(df).getElements();
        this.posTermFreq = TokenTfidfCsvExtractor.load(new File[]{new File(posTfidfFile)}).getData();
        this.negTermFreq = TokenTfidfCsvExtractor.load(new File[]{new File(negTfidfFile)}).getData();

        this.nbSvmRatioCalculator = new NbSvmRatioCalculator(termsToKeep, posTermFreq, negTermFreq);
    }

    public void execute() {
        // The writer opened here is handed to the CSVPrinter, so closing the printer at the end of
        // the try closes the file too.
        try (CSVPrinter printer = CSVFormat.RFC4180
                .withHeader("term", "ratio")
                .print(Files.newWriter(new File(this.outputFile), StandardCharsets.UTF_8))) {
            // Rows come out in HashMap order, not sorted by term.
            Map<String, Double> ratioPerTokenMap = this.nbSvmRatioCalculator.calculate();
            for (Map.Entry<String, Double> ratioPerToken : ratioPerTokenMap.entrySet()) {
                printer.printRecord(ratioPerToken.getKey(), ratioPerToken.getValue());
            }
        } catch (IOException e) {
            logger.error("Couldn't write dictionary for language model into {}", this.outputFile);
            throw new SdkException(e);
        }

    }

    /**
     * Maps each entry of the input directory to its df_tfidf_extractor.dat path without checking
     * that the file exists.
     */
    private File[] getDfFiles(Path inputDirPath) throws IOException {
        File[] dfFiles;
        try (Stream<Path> fileStream = java.nio.file.Files.list(inputDirPath)) {
            dfFiles = fileStream
                    .map(path -> path.resolve(DF_DAT_FILE_NAME).toFile())
                    .toArray(File[]::new);
        }
        return dfFiles;
    }

    /**
     * Fluent descriptor; positiveClass and negativeClass are read in init but have no setter here.
     */
    public static class Descriptor extends TaskDescriptor<TrainNbSvmTask> {
        public Descriptor() {
            super(TrainNbSvmTask.class);
        }

        public Descriptor inputDir(String value) {
            return (Descriptor) parameter(PARAM_INPUT_DIR, value);
        }

        public Descriptor outputFile(String value) {
            return (Descriptor) parameter(PARAM_OUTPUT_FILE, value);
        }
    }
}
