package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

public class ResampleConfiguration {

	private static final Comparator<Multiset.Entry<String>> COUNT_COMPARATOR = Comparator.comparingInt(Multiset.Entry::getCount);
	private static final IResampleCountFunction DEFAULT_FUNCTION =  new ResampleFunctions.KeepOriginalCount();

	/**
	 * Holds one function per class type; setting a type again replaces its function.
	 */
	private final Map<ResampleClassType, IResampleCountFunction> functionsMap = new EnumMap<>(ResampleClassType.class);

	public ResampleConfiguration setResampleFunction(ResampleClassType classType, IResampleCountFunction resampleFunction) {
		functionsMap.put(classType, resampleFunction);
		return this;
	}

	/**
	 * Only one label counts as minimum and one as maximum, so labels tied with them fall through
	 * to ALL. MIN is checked first, so with a single label the MIN function wins over MAX.
	 */
	public IResampleCountFunction getFunction(String label, Multiset<String> labelCountMap) {

		// If the given label is the minimum
		if (labelCountMap.entrySet().stream()
				.min(COUNT_COMPARATOR)
				.map(Multiset.Entry::getElement)
				.filter(minName -> {
					// If we found minimum whether it is equal to the given label
					if(label.equals(minName)) {
						// If we also have minimum resample function
						if(functionsMap.containsKey(ResampleClassType.MIN)) {
							return true;
						}
					}
					return false;
				}).isPresent()) {
			// Reached only when MIN is configured, so this never returns null.
			return functionsMap.get(ResampleClassType.MIN);
		}

		// If the given label is the maximum
		if (labelCountMap.entrySet().stream()
				.max(COUNT_COMPARATOR)
				.map(Multiset.Entry::getElement)
				.filter(maxName -> {
					// If we found maximum whether it is equal to the given label
					if(label.equals(maxName)) {
						// If we also have maximum resample function
						if(functionsMap.containsKey(ResampleClassType.MAX)) {
							return true;
						}
					}
					return false;
				}).isPresent()) {
			return functionsMap.get(ResampleClassType.MAX);
		}

		if(functionsMap.containsKey(ResampleClassType.ALL)) {
			return functionsMap.get(ResampleClassType.ALL);
		}

		// With no ALL function, and for an empty multiset, labels keep their current count.
		return DEFAULT_FUNCTION;
	}
}
