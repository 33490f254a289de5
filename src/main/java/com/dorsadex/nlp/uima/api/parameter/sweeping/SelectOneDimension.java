/*
 * A dimension from which exactly one candidate is chosen. Nested dimensions given as candidates
 * are expanded at construction, each of their combinations becoming its own candidate with its
 * related parameters kept. An optional default index can be set with byDefault and is reported
 * through getDefaultParameterIndexes.
 */
package com.dorsadex.nlp.uima.api.parameter.sweeping;

import java.util.Collections;
import java.util.List;

public class SelectOneDimension extends Dimension {

	private List<Integer> defaultParameterIndexes;

	public SelectOneDimension(Object... objects) {
		for (Object object : objects) {
			if (object instanceof Dimension) {
				// Expansion happens now, so changes made later to the nested dimension are not
				// seen here.
				List<Parameter> expandedNestedDimension = ParameterCombinationUtil.expand((Dimension) object);
				for (Parameter p : expandedNestedDimension) {
					Parameter newParameter = new Parameter(p.getValue());
					newParameter.getRelatedParameters().putAll(p.getRelatedParameters());
					this.parameters.add(newParameter);
				}
			} else {
				parameters.add(new Parameter(object));
			}
		}
	}

	public SelectOneDimension byDefault(Integer defaultParameterIndex) {
		// The index is stored as given, wrapped in a one-element list, and is not checked against
		// the number of parameters.
		defaultParameterIndexes = Collections.singletonList(defaultParameterIndex);
		return this;
	}

	@Override
	public List<Integer> getDefaultParameterIndexes() {
		return defaultParameterIndexes;
	}
}
