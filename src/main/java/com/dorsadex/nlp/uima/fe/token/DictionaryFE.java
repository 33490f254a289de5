/*
 * Emits a binary "1" or "0" feature telling whether a focus annotation's text is a dictionary
 * entry, or is part of a multi-word entry found around it in the document text. Entries are held
 * in a hash set, and the factory loads them from a classpath resource one per line, trimmed and
 * lower-cased. Lookup first tries an exact lower-cased match, then tries every entry containing a
 * space as a phrase anchored at the annotation.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Sets;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.Feature;

/**
 * 
 * @param <FOCUS_T>
 *            - Type of annotations this extractor should be applied to.
 *            Typically {@code Token} or {@code Span}
 */
public class DictionaryFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

	private Set<String> words;

	public DictionaryFE(String name, Collection<String> setOfWords) {
		super(name);
		// Builds a new set, so duplicate entries collapse into one.
		this.words = Sets.newHashSet(setOfWords);
	}

	public static <T extends Annotation> DictionaryFE<T> buildDictionaryFromFile(String desc, String pathToDictFile)
			throws ResourceInitializationException {
		InputStream inputStream = DictionaryFE.class.getClassLoader().getResourceAsStream(pathToDictFile);
		try {
			List<String> content = IOUtils.readLines(inputStream);
			return new DictionaryFE<>(desc, content.stream().map(s -> s.trim().toLowerCase()).collect(Collectors.toList()));
		} catch (Exception e) {
			// Any exception while reading the lines or building the extractor is wrapped in a
			// ResourceInitializationException.
			throw new ResourceInitializationException(e);
		}
	}

	private static Collection<String> normalizeWords(Collection<String> setOfWords) {
		return setOfWords.stream().map(s -> s.trim().toLowerCase()).collect(Collectors.toList());
	}

	@Override
	public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation) throws FeatureExtractorException {

		boolean matchesDictionary = this.matchesDictionary(focusAnnotation);

		if (matchesDictionary) {
			return Collections.singletonList(new Feature(this.getName(), "1"));
		} else {
			return Collections.singletonList(new Feature(this.getName(), "0"));
		}
	}

	/**
	 * The covered text is lower-cased before lookup, so an exact match works only for entries
	 * stored in lower case.
	 */
	private boolean matchesDictionary(FOCUS_T focusAnnotation) {
		return words.contains(focusAnnotation.getCoveredText().toLowerCase()) || containsMatchingPhrase(focusAnnotation);
	}

	private boolean containsMatchingPhrase(FOCUS_T focusAnnotation) {
		for (String word : this.words) {
			if (word.contains(" ")) {
				if (matchesPhraseAt(focusAnnotation, word)) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean matchesPhraseAt(Annotation focusAnnotation, String word) {
		// The phrase is aligned on the first place the token text occurs in it. For entry "new
		// york" and token "york" beginning at offset 10, index is 4, so the document slice from 6
		// to 14 is compared with the entry, ignoring case.
		int index = word.indexOf(focusAnnotation.getCoveredText().toLowerCase());
		if (index < 0) {
			return false;
		}
		String docText = focusAnnotation.getView().getDocumentText();
		int start = focusAnnotation.getBegin() - index;
		int end = focusAnnotation.getBegin() + (word.length() - index);
		// Phrases that would run past either end of the document cannot match.
		if (start < 0 || end > docText.length()) {
			return false;
		}
		String coveredByWord = docText.substring(start, end);
		return coveredByWord.equalsIgnoreCase(word);
	}
}
