/*
 * Base for annotators whose single regular expression is compiled with RE2/J, which matches in
 * linear time and supports no backreferences or lookaround. initialize runs the parent setup
 * first, then requires a non-blank entity type and compiles the configured regexp into the pattern
 * field. The static getDescription overloads build engine descriptions and pass true as the flag
 * that some subclasses here set to false.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Preconditions;
import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.util.regex.Re2jPattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;

public class Re2jBasedNerAnnotator extends BaseRegexNerAnnotator {

	protected Re2jPattern pattern;

	@Override
	public void initialize( UimaContext aContext ) throws ResourceInitializationException {
		super.initialize( aContext );
		// Checked only after super.initialize, because the type and regexp are read through
		// inherited getters; a blank type fails with IllegalArgumentException.
		Preconditions.checkArgument( StringUtils.isNotBlank( getEntityType() ) );
		setPattern( new Re2jPattern( Pattern.compile( getRegexp() ) ) );
	}

	public static AnalysisEngineDescription getDescription( Class clazz, String regexp, String mentionType )
			throws ResourceInitializationException {
		return getDescription( clazz, true, regexp, mentionType );
	}

	public static AnalysisEngineDescription getDescription( String regexp, String mentionType )
			throws ResourceInitializationException {
		return getDescription( Re2jBasedNerAnnotator.class, true, regexp, mentionType );
	}

	public static AnalysisEngineDescription getDescription(
			String regexp,
			String mentionType,
			Class<? extends Annotation> entityAnnotationClass )
			throws ResourceInitializationException {

		return getDescription( Re2jBasedNerAnnotator.class, true, regexp, mentionType, entityAnnotationClass );
	}
}
