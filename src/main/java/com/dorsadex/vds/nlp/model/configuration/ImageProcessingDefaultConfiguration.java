/*
 * Supplies the defaults for image-processing models: the image document parser, a Python image
 * transform document processor class and a single data writer parameter, with no preprocessors,
 * filters, statistics calculators or pipeline parameters. It configures no classifier and no
 * default calculator, returning null for both, so callers must check for null before using either.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.Lists;
import com.dorsadex.automl.search.custom.pipeline.python.image.processor.PythonImageTransformDocumentProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;
import com.dorsadex.vds.sdk.nlp.component.statistics.BaseStatisticsCalculator;

import java.util.Collections;
import java.util.List;

public class ImageProcessingDefaultConfiguration implements DefaultConfiguration {

    public List<StatisticsCalculator> getStatisticsCalculators() {
        // Unlike the other list methods here, this returns an immutable empty list, so adding to
        // it throws UnsupportedOperationException.
        return Collections.emptyList();
    }

    public AutoMLDocumentParser getAutoMLDocumentParser() {
        return AutoMLDocumentParsers.getImageDocumentParser();
    }

    public List<IPreprocessor> getPreprocessors() {
        // A new mutable empty list on each call.
        return Lists.newArrayList();
    }

    @Override
    public HpoParameters getOtherParameters(ConfigurationContext context) {
        // dataWriterClassName is the only parameter, and the context is not read.
        return new HpoParameters
                .Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .build();
    }

    @Override
    public Classifier getMlConfiguration(ConfigurationContext context) {
        return null;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        // A pipeline configuration with no parameters set.
        return new PipelineConfiguration.Builder().build();
    }

    @Override
    public Class<? extends ExtractionDocumentProcessor> extractionProcessor() {
        return PythonImageTransformDocumentProcessor.class;
    }

    @Override
    public List<ElementFilter<Element, Element>> getElementFilters() {
        return Lists.newArrayList();
    }

    @Override
    public BaseStatisticsCalculator getDefaultCalculator() {
        // Keeps the narrower BaseStatisticsCalculator return type used by IeDefaultConfiguration.
        return null;
    }
}
