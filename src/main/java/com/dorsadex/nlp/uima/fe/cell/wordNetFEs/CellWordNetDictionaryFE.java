/*
 * For each token inside the focus annotation, emits features for the token text and for the words
 * of the glosses of all its noun senses in WordNet, skipping stop words. Tokens are handled one at
 * a time and each gets its own word set. As a result, a word reached through two tokens yields two
 * equal features. If the dictionary cannot be obtained, nothing is emitted.
 */
package com.dorsadex.nlp.uima.fe.cell.wordNetFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.extjwnl.JWNLException;
import net.sf.extjwnl.data.IndexWord;
import net.sf.extjwnl.data.POS;
import net.sf.extjwnl.data.Synset;
import net.sf.extjwnl.dictionary.Dictionary;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellWordNetDictionaryFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "WordNetDict";

    public CellWordNetDictionaryFE() {
        super("WordNetDict");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList();
        List<? extends Token> allTokens = JCasUtil.selectCovered(Token.class, focusAnnotation);
        if (allTokens != null && !allTokens.isEmpty()) {
            Dictionary dictionary = null;

            try {
                dictionary = WordNetLookUpSingleton.getInstance().getDictionary();
            } catch (JWNLException e) {
                System.err.print("Cannot create WordNetLookUpSingleton " + e.getMessage());
                e.printStackTrace();
            }

            if (dictionary == null) {
                return features;
            } else {
                Iterator tokenIterator = allTokens.iterator();

                while(tokenIterator.hasNext()) {
                    Token nextToken = (Token)tokenIterator.next();
                    // The text is trimmed but not lower-cased, so it is looked up and emitted in
                    // its original case.
                    String nextTokenString = nextToken.getCoveredText().trim();

                    try {
                        // A stop-word token yields no features at all. If the check throws, the
                        // token is processed as usual.
                        if (WordNetLookUpSingleton.getInstance().isStopWord(nextTokenString)) {
                            continue;
                        }
                    } catch (JWNLException e) {
                        e.printStackTrace();
                    }

                    List<String> wordsInDocument = new ArrayList();
                    IndexWord indexWord = null;

                    try {
                        // getIndexWord looks the text up as given, without lookupIndexWord's
                        // reduction to a base form.
                        indexWord = dictionary.getIndexWord(POS.NOUN, nextTokenString);
                    } catch (JWNLException e) {
                        e.printStackTrace();
                    }

                    if (indexWord != null) {
                        List<Synset> synsetList = indexWord.getSenses();
                        if (synsetList != null) {
                            Iterator synsetIterator = synsetList.iterator();

                            while(synsetIterator.hasNext()) {
                                Synset synset = (Synset)synsetIterator.next();
                                // Each sense contributes its whole gloss, its definition text,
                                // which is split into words below.
                                wordsInDocument.add(synset.getGloss());
                            }
                        }
                    }

                    HashSet<String> allWords = new HashSet();
                    // The token text is added with no further checks, since it already passed the
                    // stop-word test above.
                    allWords.add(nextTokenString);
                    Iterator glossIterator = wordsInDocument.iterator();

                    while(glossIterator.hasNext()) {
                        String nextText = (String)glossIterator.next();
                        // Splitting on single whitespace characters yields empty strings for runs
                        // of spaces. The length check below drops them after stripping.
                        String[] allWordsInDocument = nextText.split("[\\s]");
                        String[] glossWords = allWordsInDocument;
                        int length = allWordsInDocument.length;

                        for(int index = 0; index < length; ++index) {
                            String next = glossWords[index];
                            // Removes every non-word character, so "(vehicle)" becomes "vehicle"
                            // and "self-driving" becomes "selfdriving". Gloss words keep their
                            // case.
                            String val = next.replaceAll("\\W", "");
                            if (val.length() != 0 && !allWords.contains(val)) {
                                try {
                                    // Stop words from glosses are dropped. If the check throws,
                                    // the word is left out and the error is printed.
                                    if (!WordNetLookUpSingleton.getInstance().isStopWord(val)) {
                                        allWords.add(val);
                                    }
                                } catch (JWNLException e) {
                                    System.err.print("Cannot create WordNetLookUpSingleton " + e.getMessage());
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    Iterator wordIterator = allWords.iterator();

                    while(wordIterator.hasNext()) {
                        String word = (String)wordIterator.next();
                        // For example, a token "car" whose gloss holds "motor vehicle" gives
                        // "WordNetDict_car", "WordNetDict_motor" and "WordNetDict_vehicle", each
                        // with value "1".
                        features.add(new Feature(this.getName() + "_" + word, "1"));
                    }
                }

                return features;
            }
        } else {
            return features;
        }
    }
}
