/*
 * Masks postal-code-shaped spans with underscores in text that carries address_postal_code tags. A
 * working copy is built in which tagged codes become commas and all other tags become spaces, each
 * kept at its original length, so offsets found in the copy line up with the input. Four patterns
 * look for five- and nine-digit codes, GIR 0AA and letter-digit codes, alternating letter-digit
 * codes, and short split digit groups. Lookalikes such as O, I, l or S are accepted in place of
 * digits.
 */
package com.dorsadex.nlp.uima.preprocessor;

import com.dorsadex.nlp.uima.util.TrainingDataPreparationUtilities;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public class SuspectZipCodeRemoverPreprocessor extends BaseRegexPreprocessor {

	@Override
	public String process(String input) {
		// Input without the tag is returned as-is, so untagged text is never masked.
		if (input.contains("<address_postal_code")) {
			// replace everything inside <address_postal_code></address_postal_code> with ','s
			String tempString = TrainingDataPreparationUtilities.replaceWithSameLengthOfChars(input, "<address_postal_code.*?>.*?</address_postal_code.*?>", ',');
			// then replace all tags with chars - make sure not fit to the regexp
			tempString = TrainingDataPreparationUtilities.replaceWithSameLengthOfChars(tempString, "<.*?>", ' ');
			// Offsets come from tempString, so this step relies on the replacements above keeping
			// it the same length as input.
			List<Pair<Integer, Integer>> locations = new ArrayList<>();
			locations.addAll(TrainingDataPreparationUtilities.getMatchedLocations(tempString
					, "(?:^|,|\\s|\\D)((["
							+ "0oODC1Ilir2345S6789"
							+ "]\\s*){5}[\\-\\s]*(["
							+ "0oODC1Ilir2345S6789"
							+ "]\\s*){4})"
					+ "|"
					+ "(([0oODC1Ilir2345S6789]\\s*){5}))\\b"));
			locations.addAll(TrainingDataPreparationUtilities.getMatchedLocations(tempString, "(?:^|,|\\s)((GIR\\s*[0oODC]\\s*[aA]{2})|((([A-PR-UWYZ]\\s*([A-HK-Y]\\s*)?[0oODC1Ilir2345S6789]\\s*[0oODC1Ilir2345S6789]?)|(([A-PR-UWYZ]\\s*[0oODC1Ilir2345S6789]\\s*[A-HJKSTUW])|([A-PR-UWYZ]\\s*[A-HK-Y]\\s*[0oODC1Ilir2345S6789]\\s*[ABEHMNPRV-Y])))\\s*[0oODC1Ilir2345S6789]\\s*[ABD-HJLNP-UW-Z]{2}))\\b"));
			locations.addAll(TrainingDataPreparationUtilities.getMatchedLocations(tempString, "(?:^|,|\\s)([ABCEGHJKLMNPRSTVXY]\\s*[0oODC1Ilir2345S6789]\\s*[ABCEGHJKLMNPRSTVWXYZ][\\-\\s]*[0oODC1Ilir2345S6789]\\s*[ABCEGHJKLMNPRSTVWXYZ]\\s*[0oODC1Ilir2345S6789])\\b"));
			locations.addAll(TrainingDataPreparationUtilities.getMatchedLocations(tempString
					, "(?:^|,|\\s)((["
							+ "0oODC1Ilir2345S6789"
							+ "]\\s*){2,3}[\\-\\s]*(["
							+ "0oODC1Ilir2345S6789"
							+ "]\\s*){3,4})\\b"));
			// then replace them with underscores in initial string
			for (Pair<Integer, Integer> pair : locations) {
				// Pairs are applied one after another, each pair working on the input produced by
				// the previous masking.
				input = TrainingDataPreparationUtilities.replaceByLocationWithChars(input, '_', pair.getKey(), pair.getValue());
			}
		}
		return input;
	}

	@Override
	protected Map<String, String> getRegexpReplacement() {
		return null;
	}

	@Override
	protected Collection<String> getRegexpReplacements() {
		return null;
	}

}
