/*
 * Supplies the default settings for a matching model: one classification statistics calculator, a
 * JSON left/right attribute document parser, no preprocessors or post-annotators, fixed HPO and
 * pipeline parameters, and a classifier chosen from the context. Each getter builds new objects on
 * every call, so a caller may change a returned list without affecting later calls. Only
 * getMlConfiguration reads the context's parameters; getOtherParameters receives a context but
 * does not use it.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.writer.UnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.DynamicDividendsClassifierFeatures;
import com.dorsadex.nlp.uima.workflow.task.extract.IeCompositeAnnotatorDecorator;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hpo.HpoConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.nlp.component.statistics.ClassificationStatisticsCalculator;

import java.util.List;

public class MatchingDefaultConfiguration implements DefaultConfiguration {

    @Override
    public List<StatisticsCalculator> getStatisticsCalculators() {
        // A mutable one-element list; the array form only passes the single calculator to
        // Lists.newArrayList.
        return Lists.newArrayList(new StatisticsCalculator[]{ClassificationStatisticsCalculator.defaultCalculator()});
    }

    @Override
    public DocumentParser getDocumentParser() {
        return DocumentParsers.getJsonLeftRightAttributeDocumentParser();
    }

    @Override
    public List<PreProcessorDescription> getPreprocessors() {
        return Lists.newArrayList();
    }

    @Override
    public List<PipelineStep> getPostAnnotators() {
        return Lists.newArrayList();
    }

    @Override
    public HpoParameters getOtherParameters(ConfigurationContext context) {
        return new HpoParameters.Builder()
                .parameter("featureExtractorAnnotatorClass",
                        DynamicDividendsClassifierFeatures.class)
                .parameter("skipMissedGoldColumnPipeline", Boolean.FALSE)
                .parameter("dataWriterClassName", UnifiedPerDocumentDataWriter.class)
                .build();
    }

    @Override
    public HpoConfiguration getHpoConfiguration() {
        // An HPO configuration carrying only the builder's own defaults; nothing is overridden
        // here.
        return new HpoConfiguration.Builder().build();
    }

    @Override
    public Classifier getMlConfiguration(ConfigurationContext context) {
        // The context must be a DefaultConfigurationContext, and the mlConfig.type value, if
        // present, must be a String, or these casts throw ClassCastException; an absent key
        // selects LibLinear.
        String configType = (String) ((DefaultConfigurationContext) context).getParameters()
                .getOrDefault("mlConfig.type", "LibLinear");

        // The comparison is exact and case-sensitive, so any other value, for example "liblinear"
        // or "VW", falls through to the Vowpal Wabbit classifier.
        if (configType.equals("LibLinear")) {
            return new LiblinearClassifier.Builder()
                    .solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC)
                    .quietMode()
                    .build();
        }
        // Fallback for every type other than "LibLinear", with fixed settings: squared loss,
        // learning rate 1.0 with decay 0.91, 100 passes, cache options enabled and feature size
        // 22.
        return new VowpalWabbitClassifier.Builder()
                .learningRate(1.0)
                .lossFunction(VowpalWabbitClassifier.LossFunction.SQUARED)
                .passes(100)
                .decayLearningRate(0.91)
                .useCache()
                .deleteCache()
                .maxFeatureSize(22)
                .build();
    }

    @Override
    public PipelineConfiguration getPipelineConfiguration() {
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 5)
                .parameter("cluster.job.train.root.allInOneJob", false)
                .parameter("compositeAnnotatorClass",
                        IeCompositeAnnotatorDecorator.class)
                .parameter("useTokenizers", true)
                .build();
    }

}
