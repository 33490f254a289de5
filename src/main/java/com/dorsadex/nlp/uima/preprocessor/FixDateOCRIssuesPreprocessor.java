/*
 * Holds OCR repair helpers for date text, while the public process returns its input unchanged.
 * processMonths chains rewrites of misread month tokens onto a Replacer. The three-argument
 * process rebuilds a string by rewriting only those matches of a given pattern that are not plain
 * words, applying the replacement pairs in list order.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

import utils.text.Replacer;

/**
 * Fixes typical OCR mistakes in date abbreviation.
 */
@Deprecated
public class FixDateOCRIssuesPreprocessor implements IPreprocessor {

	/**
	 * Returns the text unchanged.
	 */
	@Override
	public String process(String text) {
		return text;
	}

	/**
	 * The exact upper-case misreads such as AFR or MAX come before the case-insensitive rules,
	 * which then fold full names and lookalikes such as January or 0ctober to three-letter forms.
	 */
	protected void processMonths(final Replacer replacer) {
		replacer
		.replaceAll("\\bAFR\\b", "Apr")
		.replaceAll("\\bABR\\b", "Apr")
		.replaceAll("\\bMAB\\b", "Mar")

		.replaceAll("\\bMRY\\b", "May")
		.replaceAll("\\bMAX\\b", "May")			
		.replaceAll("\\bMAT\\b", "May")
		.replaceAll("\\bMAI\\b", "May")
		
		.replaceAll("\\bAPP\\b", "Apr")
		
		.replaceAll("\\b(?i:Jar>|Ja[nm])\\b", "Jan")
		.replaceAll("\\b(?i:January)\\b", "Jan")
		
		.replaceAll("\\b(?i:F[ceB]b)\\b", "Feb")
		.replaceAll("\\b(?i:February)\\b", "Feb")
		
		.replaceAll("\\b(?i:March|Mjirch)\\b", "Mar")
		
		.replaceAll("\\b(?i:Apr)\\b", "Apr")
		.replaceAll("\\b(?i:April)\\b", "Apr")
		
		.replaceAll("\\b(?i:[JI]un)\\b", "Jun")
		.replaceAll("\\b(?i:[JI]une)\\b", "Jun")
		
		.replaceAll("\\b?(?i:[JI]u[li1\\]][vy?])\\b?", "Jul")
		
		.replaceAll("\\b(?i:Au[seg])\\b", "Aug")
		.replaceAll("\\b(?i:August)\\b", "Aug")
		
		.replaceAll("\\b(?i:[S$]ep)\\b", "Sep")
		.replaceAll("\\b(?i:[S$]eptember)\\b", "Sep")
		
		.replaceAll("\\b(?i:[O0][cg]t)\\b", "Oct")
		.replaceAll("\\b(?i:[O0][cg]tober)\\b", "Oct")
		
		.replaceAll("\\b(?i:N[0o]v)\\b", "Nov")
		.replaceAll("\\b(?i:N[0o]vember)\\b", "Nov")
		
		.replaceAll("\\b(?i:De[ocz])\\b", "Dec")
		.replaceAll("\\b(?i:De[ocz]ember)\\b", "Dec")
		
		;		
	}
	
	/**
	 * Applies the replacements to every match of the pattern that is not a plain word.
	 */
	protected String process(final String text, final Pattern pattern, final List<Pair<String, String>> replacements) {
		// Matching here uses re2j, but the later String.matches and replaceAll calls use
		// java.util.regex, so the replacement patterns must be valid JDK regex syntax.
		final Matcher m = pattern.matcher(text);
		
		final StringBuilder sb = new StringBuilder();
		
		int from = 0;
		
		while (m.find()) {
			final int start = m.start();
			final int end = m.end();
			
			String fixed = text.substring(start, end);
			
			// A match made only of letters, digits or underscores, such as 0ct, is copied
			// verbatim. One like O/ct gets every pair applied in list order, each pair working on
			// the previous pair's result.
			if (!fixed.matches("[\\w]+")) {			
				for (final Pair<String, String> replacement : replacements) {				
					fixed = fixed.replaceAll(replacement.getLeft(), replacement.getRight());
				}
			}
			
			sb.append( text.substring(from, start) ).append( fixed );
			
			from = end;			
		}
		
		// from sits just past the last match, or at 0 when nothing matched, so either the tail or
		// the whole text is appended.
		sb.append( text.substring(from, text.length()) );
		
		return sb.toString();		
	}

}
