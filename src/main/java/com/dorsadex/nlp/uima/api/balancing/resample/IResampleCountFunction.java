/*
 * Maps a label and per-label counts to its target instance count.
 */
package com.dorsadex.nlp.uima.api.balancing.resample;

import com.google.common.collect.Multiset;

public interface IResampleCountFunction extends ResampleCountFunction {

	int getExpectedInstancesCount(String label, Multiset<String> labelCountMap);

}
