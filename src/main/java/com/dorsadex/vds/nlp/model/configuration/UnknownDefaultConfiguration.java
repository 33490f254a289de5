/*
 * Fallback default configuration: it supplies no statistics calculators, preprocessors, element
 * filters, extra HPO parameters or document parser, and an empty pipeline, while choosing a
 * classifier from the context. Two methods throw UnsupportedOperationException, so callers must
 * not rely on them here.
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
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;
import com.dorsadex.vds.sdk.nlp.component.statistics.BaseStatisticsCalculator;

import java.util.List;

import org.apache.curator.shaded.com.google.common.collect.Lists;

public class UnknownDefaultConfiguration implements DefaultConfiguration {

	@Override public List<StatisticsCalculator> getStatisticsCalculators() {
		return Lists.newArrayList();
	}

	@Override public AutoMLDocumentParser getAutoMLDocumentParser() {
		return null;
	}

	@Override public List<IPreprocessor> getPreprocessors() {
		return Lists.newArrayList();
	}

	/**
	 * Built with no builder settings, so any dimensions it holds come from the builder's own
	 * defaults.
	 */
	@Override public HpoParameters getOtherParameters(ConfigurationContext context) {
		return new HpoParameters.Builder().build();
	}

	@Override
	public Classifier getMlConfiguration(ConfigurationContext context) {
		// context must be a DefaultConfigurationContext, and any value under "mlConfig.type" must
		// be a String, or a ClassCastException is thrown; a missing key defaults to "LibLinear".
		String configType = (String) ((DefaultConfigurationContext) context).getParameters()
				.getOrDefault("mlConfig.type", "LibLinear");
		// The match is exact and case-sensitive, so "liblinear" selects the Vowpal Wabbit
		// classifier below.
		if (configType.equals("LibLinear")) {
			return new LiblinearClassifier.Builder().solver(LiblinearClassifier.Solver.L2R_L2LOSS_SVC).quietMode().build();
		}
		// Every type other than "LibLinear" falls through to this squared-loss Vowpal Wabbit
		// classifier with 22-bit hashing and a cache that is created and deleted.
		return
				new VowpalWabbitClassifier.Builder()
						.learningRate(1.0)
						.lossFunction(VowpalWabbitClassifier.LossFunction.SQUARED)
						.decayLearningRate(0.91)
						.useCache()
						.deleteCache()
						.bitPrecision(22)
						.build();
	}

	@Override
	public PipelineConfiguration getPipelineConfiguration() {
		return new PipelineConfiguration.Builder()
				.build();
	}

	@Override
	public Class<? extends ExtractionDocumentProcessor> extractionProcessor() {
		// This configuration has no extraction processor.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<ElementFilter<Element, Element>> getElementFilters() {
		return Lists.newArrayList();
	}

	@Override
	public BaseStatisticsCalculator getDefaultCalculator() {
		throw new UnsupportedOperationException();
	}
}
