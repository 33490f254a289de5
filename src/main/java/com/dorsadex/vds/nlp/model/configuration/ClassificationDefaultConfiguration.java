/*
 * Default settings for classification models. They cover the document parser, statistics
 * calculators with their CSV and accuracy printers, and an extra data-writer parameter. They also
 * cover a classifier chosen from the "mlConfig.type" parameter, a fold count for full evaluation
 * and the extraction processor class. Preprocessors and element filters are empty. Each method
 * builds new objects on every call, so callers may modify what they get.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline.ClassificationExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.statistics.printer.ClassificationEstimatedAccuracyStatisticsPrinter;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.nlp.component.statistics.BaseStatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.ClassificationStatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.ClassificationGoldVsExtractedCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.ClassificationPerLabelCSVPrinter;

import java.util.List;

public class ClassificationDefaultConfiguration implements DefaultConfiguration {

    @Override
    public List<StatisticsCalculator> getStatisticsCalculators() {
        // Reuses getDefaultCalculator and adds the estimated-accuracy printer to its two CSV
        // printers, giving a list with one calculator.
        return Lists.newArrayList(getDefaultCalculator()
                .printer(new ClassificationEstimatedAccuracyStatisticsPrinter())
        );
    }

    @Override
    public AutoMLDocumentParser getAutoMLDocumentParser() {
        return AutoMLDocumentParsers.getClassificationParser();
    }

    @Override
    public List<IPreprocessor> getPreprocessors() {
        return Lists.newArrayList();
    }

    @Override
    public HpoParameters getOtherParameters(ConfigurationContext context) {
        // The writer is passed as a Class object, not an instance.
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .build();
    }

    @Override
    public Classifier getMlConfiguration(ConfigurationContext context) {
        // The cast means any other ConfigurationContext implementation throws ClassCastException.
        // A stored type that is not a String fails the String cast.
        String configType = (String) ((DefaultConfigurationContext) context)
                .getParameters().getOrDefault("mlConfig.type", "LibLinear");
        // The match is exact and case-sensitive, so any other value, such as "liblinear" or "VW",
        // selects Vowpal Wabbit.
        if (configType.equals("LibLinear")) {
            return new LiblinearClassifier.Builder()
                    .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                    .quietMode()
                    .build();
        } else {
            return new VowpalWabbitClassifier.Builder()
                    .learningRate(1.0)
                    .lossFunction(VowpalWabbitClassifier.LossFunction.SQUARED)
                    .decayLearningRate(0.91)
                    .useCache()
                    .deleteCache()
                    .bitPrecision(22)
                    .build();
        }
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        // Full evaluation is configured with 3 folds.
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 3)
                .build();
    }

    @Override
    public Class<? extends ExtractionDocumentProcessor> extractionProcessor() {
        return ClassificationExtractionDocumentProcessor.class;
    }

    @Override
    public List<ElementFilter<Element, Element>> getElementFilters() {
        return Lists.newArrayList();
    }

    @Override
    public BaseStatisticsCalculator getDefaultCalculator() {
        // A new calculator is built per call, so printers added by getStatisticsCalculators do not
        // leak into later calls.
        return new ClassificationStatisticsCalculator()
                .printer(new ClassificationGoldVsExtractedCSVPrinter())
                .printer(new ClassificationPerLabelCSVPrinter());
    }
}
