/*
 * Builds one string feature from a window of tokens around the focus annotation. It is configured
 * as triples of relative offset, extractor and feature function. For each triple it finds the
 * token at that offset, runs the extractor on it, passes each resulting feature through the
 * function and appends every output value prefixed with "_".
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.function.FeatureFunction;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class GeneralizedNGramFE extends BaseFeatureExtractor<Annotation> {
	
	private List<Integer> indices = null;
	private List<BaseFeatureExtractor<Annotation>> extractors = null;
	private List<FeatureFunction> funcs = null;

	public GeneralizedNGramFE(String name, Object... args) {
		super(name);
		this.setArgs(args);
	}
	
	/**
	 * Args must come as consecutive (Integer, extractor, FeatureFunction) triples. A length not
	 * divisible by three throws ArrayIndexOutOfBoundsException, and a wrong type throws
	 * ClassCastException. Calling this again replaces the previous configuration.
	 */
	public void setArgs(Object[] args) {
		int size = args.length;
		indices = new ArrayList<>(size);
		extractors = new ArrayList<>(size);
		funcs = new ArrayList<>(size);

		for (int i = 0; i < size; i += 3) {
			Integer elem1 = (Integer) args[i];
			indices.add(elem1);

			BaseFeatureExtractor<Annotation> elem2 = (BaseFeatureExtractor<Annotation>) args[i + 1];
			extractors.add(elem2);

			FeatureFunction elem3 = (FeatureFunction) args[i + 2];
			funcs.add(elem3);
		}
	}

	/**
	 * Returns the {@link Token} at the given offset from the focus annotation,
	 * or null if there is none.
	 */
	public static Token getRelative(Document dataPoint, Annotation focusAnnotation, int offset) {
		return getRelative(dataPoint, Token.class, focusAnnotation, offset);
	}

	public static <T extends Annotation> T getRelative(Document dataPoint, Class<T> windowClass, Annotation focusAnnotation, int offset) {
		try {
			Annotation currentAnnotation = focusAnnotation;

			// Moves one annotation at a time for |offset| steps and stops early once no neighbour
			// exists; an offset of 0 returns the focus annotation itself.
			for (int i = Math.abs(offset); i-- > 0 && currentAnnotation != null; ) {
				List<T> selection = null;

				if (offset > 0) {
					selection = dataPoint.selectFollowing(windowClass, currentAnnotation, 1);
				} else {
					selection = dataPoint.selectPreceding(windowClass, currentAnnotation, 1);
				}

				if (selection != null && !selection.isEmpty()) {
					currentAnnotation = selection.get(0);
				} else {
					currentAnnotation = null;
				}
			}

			if (currentAnnotation != null) {
				return (T) currentAnnotation;
			} else {
				return null;
			}
		} catch (IndexOutOfBoundsException e) {
			return null;
		}

	}

	@Override
	public List<Feature> extract(Document dataPoint, Annotation focusAnnotation) throws FeatureExtractorException {
		String outputKey = "";
		
		for (int i = 0, size = funcs.size(); i < size; i++) {			
			Token relativeAnnotation = getRelative(dataPoint, focusAnnotation, indices.get(i));
			// Missing positions add nothing, so the key does not record where a gap was. For
			// example, offsets -1 and 1 producing "the" and "cat" give "_the_cat".
			if (relativeAnnotation == null) {
				continue;
			}
			
			Collection<Feature> outputs = extractors.get(i).extract(dataPoint, relativeAnnotation);
			for (Feature feat : outputs) {
				for (Feature func : funcs.get(i).apply(feat)) {					
					outputKey += "_" + func.getValue();
				}
			}
		}

		// Always exactly one feature, whose value is "" when nothing was appended.
		return Collections.singletonList(new Feature(getName(), outputKey));
	}
}
