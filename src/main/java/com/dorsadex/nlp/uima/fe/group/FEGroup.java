/*
 * A named container that collects feature extractors in insertion order, together with the
 * strategy that turns them into sweeping dimensions and two counts, one for fixed and one for
 * random. Callers build it with add or addAll, which return this so calls can be chained, and read
 * the settings back through the getters.
 */
package com.dorsadex.nlp.uima.fe.group;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public class FEGroup {
	
	private final String name;
	private final List<BaseFeatureExtractor<? extends Annotation>> featureExtractors = new ArrayList<>();
	/**
	 * The one-argument and three-argument constructors keep this default strategy.
	 */
	private IGroupDimension dimensionType = GroupDimensions.BINARY_WITH_SELECT_ONE;
	/**
	 * The one-argument constructor keeps the defaults of one fixed and zero random.
	 */
	private int numOfFixed = 1;
	private int numOfRandom = 0;
	
	public FEGroup(String name) {
		this.name = name;
	}
	
	public FEGroup(String name, int numOfFixed, int numOfRandom) {
		this.name = name;
		this.numOfFixed = numOfFixed;
		this.numOfRandom = numOfRandom;
	}
	
	public FEGroup(String name, IGroupDimension dimensionType, int numOfFixed, int numOfRandom) {
		this.name = name;
		this.dimensionType = dimensionType;
		this.numOfFixed = numOfFixed;
		this.numOfRandom = numOfRandom;
	}
	
	public FEGroup add(BaseFeatureExtractor<? extends Annotation> fe) {
		this.featureExtractors.add(fe);
		return this;
	}
	
	public FEGroup addAll(List<BaseFeatureExtractor<? extends Annotation>> feList) {
		// Each element goes through add, so extractors are appended in the order given.
		feList.forEach(this::add);
		return this;
	}
	
	public String getName() {
		return name;
	}
	
	public IGroupDimension getDimensionType() {
		return dimensionType;
	}
	
	public int getNumOfFixed() {
		return numOfFixed;
	}
	
	public int getNumOfRandom() {
		return numOfRandom;
	}
	
	/**
	 * Returns the internal list itself rather than a copy, so changes made to it change this
	 * group.
	 */
	public List<BaseFeatureExtractor<? extends Annotation>> getFeatureExtractors() {
		return featureExtractors;
	}
	
}
