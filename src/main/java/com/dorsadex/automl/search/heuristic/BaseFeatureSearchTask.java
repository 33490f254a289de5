/*
 * Gives feature search tasks the set of extractor ids that must survive selection. It instantiates
 * the hypermodel class named by the "hyperModelClass" parameter and converts that model's
 * configuration dimensions. It then generates an id for every value of the constant "FE"
 * parameter. Any exception on this path is rethrown wrapped in SdkException.
 */
package com.dorsadex.automl.search.heuristic;

import com.google.common.collect.ListMultimap;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public abstract class BaseFeatureSearchTask extends BaseTask {

	protected Set<String> findRequiredExtractors() {
		try {
			IConfigurationsProvider configurationProvider = getConfigurationProvider();
			ParameterConverter converter = new ParameterConverter();
			ListMultimap<String, Dimension> dimensions = configurationProvider.getDimensions();
			converter.init(dimensions);
			return converter.getConstantParameters()
					.get("FE")
					.stream()
					.flatMap(parameter -> {
						Object paramValue = parameter.getValue();
						// A constant FE value can be a single extractor or a collection of them.
						// Flattening gives one id per extractor in both cases, and the set merges
						// repeats.
						if (paramValue instanceof Collection) {
							return ((Collection<?>) paramValue).stream();
						}
						return Stream.of(paramValue);
					})
					.map(ComponentRegisterUtils::generateId)
					.collect(Collectors.toSet());
		} catch (Exception e) {
			throw new SdkException(e);
		}
	}

	private IConfigurationsProvider getConfigurationProvider() throws Exception {
		String hyperModelClass = (String) params.get("hyperModelClass");
		// The named class must have an accessible no-argument constructor, because it is created
		// by reflection.
		Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
		return hypermodel.getConfigurationsProvider(params);
	}
}
