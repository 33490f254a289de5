package com.dorsadex.nlp.uima.ner;

import java.util.Calendar;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

/**
 *  A regex based UIMA Annotator to detect years. Regular expression is stored in REGEXP
 *  constant. 
 *  
 *  Annotation:
 *  Entity type: {@link #MENTION_TYPE} value.
 *  
 *  Input:
 *  Not required.
 *
 *  Output:
 *  Required: 
 *  - {@link org.cleartk.ne.type.NamedEntityMention}
 *  
 * 
 */
@Deprecated
public class YearNerAnnotator extends BaseRegexNerAnnotator {
	
	public static final String MENTION_TYPE = "year";

	/**
	 * Exactly four digits not touching another digit, so "12345" yields no match and "in 1999,"
	 * yields "1999".
	 */
	public static final String REGEXP = "(?i)(?<!\\d)\\d{4}(?!\\d)";	
	
	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		return BaseRegexNerAnnotator.getDescription(YearNerAnnotator.class, true, REGEXP, MENTION_TYPE);
	}

	@Override
	public void process(JCas jCas) throws AnalysisEngineProcessException {
		String text = jCas.getDocumentText();
		// Read once per document from the default-locale calendar, so the upper bound moves with
		// the clock.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		
		for (Entity e : findEntities(text)) {
    		String value = e.text;
    		try {
    			int year = Integer.parseInt(value);
    			// Accepts 1001 through the current year: "1000" and any future year are dropped.
    			if (year > 1000 && year <= currentYear) {
    				NamedEntityMention mention = new NamedEntityMention(jCas);
    				mention.setBegin(e.getStart());
    				mention.setEnd(e.getEnd());
    				mention.setMentionType(getEntityType());
    				mention.setScore(HIGH_CONFIDENCE);
    				mention.addToIndexes();
    			}
    		} catch (NumberFormatException ex) {
    			// is impossible according to the regular expression but just in case
    			break;
    		}
    	}
		
	}
	
}
