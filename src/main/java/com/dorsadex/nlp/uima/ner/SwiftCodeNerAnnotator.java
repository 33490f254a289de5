/*
 * Recognizes SWIFT/BIC codes and tags them with mention type "swiftCode", dropping any match whose
 * lower-cased text is in a blacklist. The blacklist is read once, at class load, from the
 * classpath resource "/dictionary/swift_blacklist.txt" into a static set shared by all instances.
 * createAnnotation consults that set for each entity before handing it to the parent.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class SwiftCodeNerAnnotator extends Re2jBasedNerAnnotator {
	
	public static final String MENTION_TYPE = "swiftCode";
	
	// 1. Bank Identification Code (BIC) - used interchangeably with SWIFT-BIC, SWIFT ID, SWIFT code 
	// 4-letter bank code, 2-letter country code, 2-character letter/digit location code e.g. NEDSZAJJXXX
	// 2. Branch code is an optional 3-character code e.g. XXX stands for primary office
	public static final String REGEXP = "(?s:" +
			"(?:^|\\s)([A-Z]{6}[A-Z0-9]{2} *(?:[A-Z0-9]{3})?)(?:$|\\s)" +
			")|(?m:" +
			"^\\s*([A-Z]{2}\\s*[A-Z]{2}\\s*[A-Z]{2}\\s*[A-Z0-9]{2}(?:\\s*[A-Z0-9]{3})?)\\s*$)"; // Swift code alone on a line

	private static final String SWIFT_BLACK_LIST_NAME = "/dictionary/swift_blacklist.txt";

	private static final Set<String> swiftBlackList = Sets.newHashSet();

	private static final Logger logger = LoggerFactory.getLogger( Iso31661.class );

	static {
		BufferedReader swiftReader = new BufferedReader(
				new InputStreamReader( Iso31661.class.getResourceAsStream( SWIFT_BLACK_LIST_NAME ), Charsets.UTF_8 ) );
		try {
			String line;
			while ( ( line = swiftReader.readLine() ) != null ) {
				// Stored lower-cased so that the lower-cased lookup in createAnnotation ignores
				// case.
				swiftBlackList.add( line.toLowerCase() );
			}
		} catch ( IOException exception ) {
			logger.warn( "Error reading resource{}", SWIFT_BLACK_LIST_NAME, exception );
			// Thrown from a static initializer, this surfaces as ExceptionInInitializerError and
			// the class cannot be used.
			throw new SdkException( exception );
		}
	}

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return getDescription( SwiftCodeNerAnnotator.class, false, REGEXP, MENTION_TYPE, EntityBoundaryAnnotation.class );
	}

	@SuppressWarnings( "Duplicates" )
	@Override
	public void initialize( UimaContext aContext ) throws ResourceInitializationException {
		super.initialize( aContext );
		this.setMandatorySearchAnnotation( true );
	}

	@Override
	protected void createAnnotation( JCas aJCas, Entity entity ) {
		if ( !swiftBlackList.contains( entity.text.toLowerCase() ) ) {
			super.createAnnotation( aJCas, entity );
		}
	}

}
