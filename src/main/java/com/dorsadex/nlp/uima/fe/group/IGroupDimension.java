/*
 * A strategy that turns a group's fixed and random extractor lists into that group's sweeping
 * dimensions.
 */
package com.dorsadex.nlp.uima.fe.group;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public interface IGroupDimension {
	List<Dimension> buildDimensions(List<BaseFeatureExtractor<? extends Annotation>> fixed, List<BaseFeatureExtractor<? extends Annotation>> random);
}
