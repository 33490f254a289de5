/*
 * Supplies the defaults for information-extraction models: the IE document parser, three
 * preprocessors, no element filters, a statistics calculator with five printers, and the
 * IeExtractionDocumentProcessor class. The classifier is chosen from the context's mlConfig.type
 * parameter, and three extraction flags come from the context with fixed fallbacks. Lists,
 * calculators and builders are created anew on each call, so callers can change what they receive
 * without affecting later calls.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.MetaManualTagRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.SpaceRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.TextPartsPreprocessor;
import com.dorsadex.nlp.uima.workflow.task.extract.IeExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.statistics.printer.IeEstimatedAccuracyStatisticsPrinter;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.nlp.component.statistics.BaseStatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.IeStatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.IeGoldVsExtractedCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.IeGoldVsExtractedPerGroupCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.IePerFieldCSVPrinter;
import com.dorsadex.vds.sdk.nlp.component.statistics.printer.IePerGroupFieldCSVPrinter;

import java.util.List;

public class IeDefaultConfiguration implements DefaultConfiguration {
    /**
     * Passed on as searchTClass and focusTClass in getOtherParameters.
     */
    private static final Class<? extends Element> SEARCH_CLASS = Content.class;
    private static final Class<? extends Element> FOCUS_CLASS = Token.class;

    public List<StatisticsCalculator> getStatisticsCalculators() {
        // Wraps a new default calculator in a mutable single-element list.
        return Lists.newArrayList(getDefaultCalculator());
    }

    public AutoMLDocumentParser getAutoMLDocumentParser() {
        return AutoMLDocumentParsers.getIeDocumentParser();
    }

    public List<IPreprocessor> getPreprocessors() {
        // New preprocessor instances on each call, kept in this order in a mutable list.
        return Lists.newArrayList(
                new TextPartsPreprocessor(),
                new SpaceRemovingPreprocessor(),
                new MetaManualTagRemovingPreprocessor()
        );
    }

    @Override
    public HpoParameters getOtherParameters(ConfigurationContext context) {
        return new HpoParameters.Builder()
                .parameter("chunkingClass", AutoMLExpandableBiesoChunking.class)
                .parameter("searchTClass", SEARCH_CLASS)
                .parameter("focusTClass", FOCUS_CLASS)
                .parameter("removeDupValueTokens", context.getParameter("removeDupValueTokens", Boolean.FALSE))
                .parameter("skipPagesWithoutGolds", context.getParameter("skipPagesWithoutGolds", Boolean.TRUE))
                .parameter("ignoreSameDocument", context.getParameter("ignoreSameDocument", Boolean.FALSE))
                .build();
    }

    @Override
    public Classifier getMlConfiguration(ConfigurationContext context) {
        // Requires the context to be a DefaultConfigurationContext, or the cast fails; the value
        // must be a String and defaults to LibLinear when the key is absent.
        String configType = (String)(((DefaultConfigurationContext) context).getParameters())
                .getOrDefault("mlConfig.type", "LibLinear");
        // The match is exact and case-sensitive: "LibLinear" selects the LibLinear classifier,
        // while any other value, including "liblinear", falls through to Vowpal Wabbit.
        if (configType.equals("LibLinear")) {
            return new LiblinearClassifier.Builder()
                    .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                    .quietMode()
                    .build();
        } else {
            // Every Vowpal Wabbit setting is fixed here; none is read from the context.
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

    public PipelineConfiguration getPipelineConfiguration() {
        // Fixed pipeline parameters: five evaluation folds, tokenizers enabled and multiClass set
        // to true.
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 5)
                .parameter("useTokenizers", true)
                .parameter("multiClass", true)
                .build();
    }

    @Override
    public Class<? extends ExtractionDocumentProcessor> extractionProcessor() {
        return IeExtractionDocumentProcessor.class;
    }

    @Override
    public List<ElementFilter<Element, Element>> getElementFilters() {
        // No element filters by default; the returned list is mutable.
        return Lists.newArrayList();
    }

    @Override
    public BaseStatisticsCalculator getDefaultCalculator() {
        return new IeStatisticsCalculator()
                .printer(new IeGoldVsExtractedCSVPrinter())
                .printer(new IeGoldVsExtractedPerGroupCSVPrinter())
                .printer(new IePerFieldCSVPrinter())
                .printer(new IePerGroupFieldCSVPrinter())
                .printer(new IeEstimatedAccuracyStatisticsPrinter());
    }
}
