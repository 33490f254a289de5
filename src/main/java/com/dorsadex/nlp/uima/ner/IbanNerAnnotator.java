/*
 * Finds IBAN-like character runs with a regex that is built at initialization from the ISO 3166-1
 * alpha-2 country codes. Each match has its whitespace removed and is then validated. A fully
 * valid IBAN is annotated with the default "iban" type, and one that only passes the length check
 * gets "iban_broken". Any other match is dropped.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.nlp.uima.util.IbanUtils;
import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.nlp.uima.util.regex.Re2jPattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * A {@code RegexNerAnnotator} subclass to handle IBAN-s.
 */
@Deprecated
public class IbanNerAnnotator extends Re2jBasedNerAnnotator {

	public static final String MENTION_TYPE = "iban";

	public static final String MENTION_TYPE_BROKEN = "iban_broken";

	public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
		// The empty regex is only a placeholder, since initialize replaces it with the pattern
		// built from country codes.
		return getDescription(
				IbanNerAnnotator.class,
				true,
				"",
				MENTION_TYPE,
				EntityBoundaryAnnotation.class);
	}

	@Override
	public void initialize(UimaContext context) throws ResourceInitializationException {
		super.initialize(context);
		// Builds an alternation of every alpha-2 code, so a match must start with a known country
		// code.
		String alpha2 = "(?:" + StringUtils.join(Iso31661.getAlpha2Codes(), "|") + ")";
		// After the code, each repeated group allows up to two letter blocks of two to four
		// letters, then letters and at least one digit, with spaces allowed in between. This lets
		// "DE89 3704 0044 0532 0130 00" match as one span.
		String withSpaces = "(?:" + alpha2 + ")(?:(?: *[a-zA-Z]{2,4}){0,2} *[a-zA-Z]*\\d[a-zA-Z\\d]*)+";
		String regexp = "(?m)\\b(" + withSpaces + ")\\b";
		setRegexp(regexp);
		setPattern(new Re2jPattern(Pattern.compile(getRegexp())));
		setUseWholeMatch(false);
		setMandatorySearchAnnotation(true);
	}

	@Override
	protected void createAnnotation(final JCas jcas, final Entity entity) {
		// Validation runs on the compacted form, so the spaced example above is checked as
		// "DE89370400440532013000".
		String iban = entity.text.replaceAll("\\s+", "");
		if (IbanUtils.validateIBAN(iban)) {
			super.createAnnotation(jcas, entity);
		} else if (IbanUtils.validateIBANlength(iban)) {
			super.createAnnotation(jcas, entity, MENTION_TYPE_BROKEN);
		}
	}

}
