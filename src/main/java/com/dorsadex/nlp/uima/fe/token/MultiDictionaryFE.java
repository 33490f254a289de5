/*
 * Emits one boolean feature per named dictionary, true when the token either equals a dictionary
 * entry or is part of a multi-word entry that appears around it in the document text. Dictionaries
 * come from a provider injected through setDictionary, which must be called before extract, since
 * extract reads the provider without a null check.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryAware;
import com.dorsadex.nlp.uima.external.resources.MultiDictionaryProvider;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class MultiDictionaryFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> implements MultiDictionaryAware {
    public static final String FEATURE_NAME = "multiDictionary";

    private MultiDictionaryProvider multiDictionaryProvider;

    public MultiDictionaryFE() {
        super(FEATURE_NAME);
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        // Feature names are the dictionary keys, so an empty map gives an empty list.
        Map<String, Collection<String>> dictionaries = multiDictionaryProvider.getDictionaries();
        List<Feature> features = Lists.newArrayListWithExpectedSize(dictionaries.size());
        for (Map.Entry<String, Collection<String>> entry : dictionaries.entrySet()) {
            String key = entry.getKey();
            Collection<String> dictionaryWords = entry.getValue();
            // The token text is lower-cased before both the entry lookup and the phrase search, so
            // entries only match if stored in lower case; only the final phrase comparison ignores
            // case.
            Feature feature = new Feature(key, dictionaryWords.contains(focusAnnotation.getCoveredText().toLowerCase()) || matchesPhraseEntry(focusAnnotation, dictionaryWords));
            features.add(feature);
        }
        return features;
    }

    @Override
    public void setDictionary(MultiDictionaryProvider multiDictionaryProvider) {
        this.multiDictionaryProvider = multiDictionaryProvider;
    }

    @SuppressWarnings("unused")
    private boolean matchesCollectionOrPhrase(Collection<String> dict, FOCUS_T focusAnnotation) {
        if (!dict.contains(focusAnnotation.getCoveredText().toLowerCase()) && !matchesPhraseEntry(focusAnnotation, dict)) {
            return false;
        }
        return true;
    }

    private boolean matchesPhraseEntry(FOCUS_T annotation, Collection<String> collection) {
        for (String entry : collection) {
            // Only entries containing a space count as phrases; the first one that lines up with
            // the document ends the search.
            if (entry.contains(" ") && matchesPhraseInDocument(annotation, entry)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesPhraseInDocument(Annotation token, String phrase) {
        // Aligns the phrase around the first place the token text occurs in it: in "Visit New York
        // now", token "York" begins at 10 and sits at index 4 of "new york", so the phrase would
        // span 6 to 14, where "New York" matches ignoring case.
        int indexOfMatch = phrase.indexOf(token.getCoveredText().toLowerCase());
        if (indexOfMatch < 0) {
            return false;
        }

        String docText = token.getView().getDocumentText();
        int expectedStartOffset = token.getBegin() - indexOfMatch;
        int expectedEndOffset = token.getBegin() + (phrase.length() - indexOfMatch);
        // Keeps substring in range when the aligned phrase would run past either end of the
        // document text.
        if (expectedStartOffset < 0 || expectedEndOffset > docText.length()) {
            return false;
        }
        String phraseWithinText = docText.substring(expectedStartOffset, expectedEndOffset);
        return phraseWithinText.equalsIgnoreCase(phrase);
    }
}
