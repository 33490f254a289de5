/*
 * Produces one feature per distinct word, found by looking up the lower-cased text of each
 * search-type annotation inside the focus and adding the lemmas of every noun synset WordNet
 * returns for it. extract selects the covered annotations, and getWordNetWords builds the word set
 * using getWordNetDictionary and lookupIndexWord. createFeatures then maps the set to features.
 * These three methods are public and can be called on their own.
 */
package com.dorsadex.nlp.uima.fe.cell.wordNetFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.dictionary.Dictionary;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class WordNetSynonymsFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "WordNetSynonyms";
    /**
     * A fair lock shared by all instances, held around each addition of synonym lemmas to the word
     * set.
     */
    private static final Lock _mutex = new ReentrantLock(true);
    /**
     * The annotation type whose covered text is looked up inside the focus annotation.
     */
    public final Class<SEARCH_T> searchClass;

    public WordNetSynonymsFE(Class<SEARCH_T> searchClass) {
        super(FEATURE_NAME);
        this.searchClass = searchClass;
    }

    @Override
    public List<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException {
        List<SEARCH_T> searchAnnotations = JCasUtil.selectCovered(searchClass, focus);
        // An empty selection returns before the dictionary is fetched, so a dictionary failure
        // surfaces only when there is text to look up.
        if (searchAnnotations.isEmpty())
            return Collections.emptyList();

        Set<String> words = getWordNetWords(searchAnnotations);

        return createFeatures(words);
    }

    public Set<String> getWordNetWords(List<SEARCH_T> searchAnnotations) throws FeatureExtractorException {
        Set<String> words = new HashSet<>();
        Dictionary wnDictionary = getWordNetDictionary();

        for (SEARCH_T searchAnnotation : searchAnnotations) {
            String annotationText = searchAnnotation.getCoveredText().trim().toLowerCase();
            // The annotation's own text is always kept, even when WordNet does not know it.
            words.add(annotationText);
            IndexWord indexWord = lookupIndexWord(wnDictionary, annotationText);

            if (indexWord != null) {
                List<Synset> synsets = indexWord.getSenses();
                synsets
                        .stream()
                        .filter((x) -> x.getPOS() == POS.NOUN)
                        .forEach(x -> {
                            _mutex.lock();
                            words.addAll(x.getSynset().getWords().stream()
                                    .map(t -> t.getLemma().trim().toLowerCase())
                                    .collect(Collectors.toList()));
                            _mutex.unlock();
                        });
            }
        }

        return words;
    }

    public List<Feature> createFeatures(Set<String> words) {
        List<Feature> features = new ArrayList<>();
        String featureName = getName();

        for (String word : words)
            features.add(new Feature(featureName, word));

        return features;
    }

    public Dictionary getWordNetDictionary() throws FeatureExtractorException {
        try {
            return WordNetLookUpSingleton.getInstance().getDictionary();
        } catch (JWNLException e) {
            // Wrapping the error makes extract fail with a FeatureExtractorException instead of
            // returning an empty list.
            throw new FeatureExtractorException(e);
        }
    }

    public IndexWord lookupIndexWord(Dictionary wnDictionary, String keyWord) {
        try {
            return wnDictionary.lookupIndexWord(POS.NOUN, keyWord);
        } catch (JWNLException e) {
            // A lookup error is treated like an unknown word, so the caller keeps only the
            // annotation text.
            return null;
        }
    }

}
