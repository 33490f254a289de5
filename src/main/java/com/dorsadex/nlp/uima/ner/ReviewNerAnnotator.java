/*
 * Tags counts such as "12 reviews", "3 Photos" or "40votes" with mention type "review", matching
 * case-insensitively with digits and noun in one span and optional whitespace between them.
 */
package com.dorsadex.nlp.uima.ner;

import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class ReviewNerAnnotator extends Re2jBasedNerAnnotator {

	public static final String MENTION_TYPE = "review";
	public static final String REGEXP = "(?i)\\d+\\s*(votes|photos|reviews)";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription( ReviewNerAnnotator.class, true, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
	}

	@Override
	public void initialize( UimaContext aContext )
			throws ResourceInitializationException {
		super.initialize( aContext );
		setMandatorySearchAnnotation( true );
	}

}
