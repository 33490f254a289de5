/*
 * Two ready-made group strategies that merge the fixed and random extractor lists and wrap the
 * result as exactly one sweeping dimension.
 */
package com.dorsadex.nlp.uima.fe.group;

import com.dorsadex.nlp.uima.api.parameter.sweeping.BinaryChoiceDimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.collections4.ListUtils;
import org.apache.uima.jcas.tcas.Annotation;

public class GroupDimensions {
	
	public static final IGroupDimension FIXED_SET = (fixed, random) -> {
		// ListUtils.union puts the fixed extractors first, then the random ones, and keeps
		// duplicates.
		List<BaseFeatureExtractor<? extends Annotation>> union = ListUtils.union(fixed, random);
		return Arrays.asList(Dimensions.fixedSet(union));
	};
	
	public static final IGroupDimension BINARY_WITH_SELECT_ONE = (fixed, random) -> {
		List<BaseFeatureExtractor<? extends Annotation>> union = ListUtils.union(fixed, random);
		// With exactly one extractor, for example [a], the result is binaryChoice(a). Any other
		// size, for example [a, b], gives binaryChoice(selectOne([a, b])).
		BinaryChoiceDimension dimension = union.size() == 1 ?
				Dimensions.binaryChoice(union.get(0)) : Dimensions.binaryChoice(Dimensions.selectOne(union));
		return Arrays.asList(dimension);
	};
}
