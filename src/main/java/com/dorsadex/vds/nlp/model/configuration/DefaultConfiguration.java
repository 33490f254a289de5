/*
 * Describes one complete set of defaults for a model type: document parser, preprocessors, element
 * filters, statistics calculators, classifier, pipeline parameters and extraction processor class.
 * DefaultConfigurationFactory holds one instance per model type and hands it out by the model type
 * it resolves.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;

import java.util.List;

public interface DefaultConfiguration {
    List<StatisticsCalculator> getStatisticsCalculators();
    AutoMLDocumentParser getAutoMLDocumentParser();
    List<IPreprocessor> getPreprocessors();
    /**
     * Only this method and getMlConfiguration receive the context, so only their results can vary
     * with per-run parameters.
     */
    HpoParameters getOtherParameters(ConfigurationContext context);
    Classifier getMlConfiguration(ConfigurationContext context);
    PipelineConfiguration getPipelineConfiguration();
    Class<? extends ExtractionDocumentProcessor> extractionProcessor();
    List<ElementFilter<Element, Element>> getElementFilters();
    StatisticsCalculator getDefaultCalculator();
}
