/*
 * Turns the tokens inside the focus annotation into word features built from token bigrams, single
 * tokens and their noun synonyms from WordNet. Phrases are gathered first, bigrams before single
 * tokens. Stop words, symbol-only phrases and any phrase already contained in a kept one are
 * dropped. Each kept phrase and the lemmas of its noun senses' synsets then go into one set, and
 * each entry becomes a feature whose name carries that entry.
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
import net.sf.extjwnl.data.Word;
import net.sf.extjwnl.dictionary.Dictionary;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class CellWordNetBiGramSynonymsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "WordNetBigram";

    public CellWordNetBiGramSynonymsFE() {
        super("WordNetBigram");
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList();
        List<? extends Token> allTokens = JCasUtil.selectCovered(Token.class, focusAnnotation);
        if (allTokens != null && allTokens.size() != 0) {
            HashSet keywordTokenSet = new HashSet();

            // Bigrams go first so that the containment check below can skip single tokens already
            // inside a kept bigram. For tokens "Oil Change", "oil change" is kept and "oil" and
            // "change" are then dropped.
            for(int n = 2; n > 0; --n) {
                // i stops at size - n so that the last phrase still has n tokens. With a single
                // token the bigram pass runs zero times.
                for(int i = 0; i <= allTokens.size() - n; ++i) {
                    String phrase = ((Token)allTokens.get(i)).getCoveredText().toLowerCase().trim();

                    for(int j = 1; j < n; ++j) {
                        phrase = phrase + " " + ((Token)allTokens.get(i + j)).getCoveredText().toLowerCase().trim();
                    }

                    try {
                        // A stop-word phrase is skipped. If the check throws, the trace is printed
                        // and the phrase is treated as a non-stop word.
                        if (WordNetLookUpSingleton.getInstance().isStopWord(phrase)) {
                            continue;
                        }
                    } catch (JWNLException e) {
                        e.printStackTrace();
                    }

                    // Drops phrases made only of non-word characters and spaces, such as "$" or ",
                    // -".
                    if (!phrase.matches("^[\\W\\s]+$")) {
                        boolean append = true;
                        Iterator keywordIterator = keywordTokenSet.iterator();

                        while(keywordIterator.hasNext()) {
                            String str = (String)keywordIterator.next();
                            // This is a substring test, not a word test, so "car" is dropped if
                            // "cart" or "scar" was kept earlier.
                            if (str.contains(phrase)) {
                                append = false;
                                break;
                            }
                        }

                        if (append && !keywordTokenSet.contains(phrase)) {
                            keywordTokenSet.add(phrase);
                        }
                    }
                }
            }

            Dictionary dictionary = null;

            try {
                dictionary = WordNetLookUpSingleton.getInstance().getDictionary();
            } catch (JWNLException e) {
                System.err.print("Cannot create WordNetLookUpSingleton " + e.getMessage());
                e.printStackTrace();
            }

            // Without a dictionary no features are produced, not even for the phrases themselves.
            if (dictionary == null) {
                return features;
            } else {
                HashSet synonyms = new HashSet();
                Iterator wordIterator = keywordTokenSet.iterator();

                while(wordIterator.hasNext()) {
                    String word = (String)wordIterator.next();
                    if (!synonyms.contains(word)) {
                        synonyms.add(word);
                    }

                    IndexWord indexWord = null;

                    try {
                        // The phrase is looked up only as a noun. A lookup error leaves indexWord
                        // null, so only the phrase itself is kept.
                        indexWord = dictionary.lookupIndexWord(POS.NOUN, word);
                    } catch (JWNLException e) {
                        e.printStackTrace();
                    }

                    if (indexWord != null) {
                        for(int i = 0; i < ((IndexWord)indexWord).getSenses().size(); ++i) {
                            try {
                                // Senses are re-checked for noun POS. Any exception while reading
                                // a sense is swallowed, and the loop moves to the next sense.
                                if (((Synset)((IndexWord)indexWord).getSenses().get(i)).getPOS() == POS.NOUN) {
                                    List<Word> wordList = ((Synset)((IndexWord)indexWord).getSenses().get(i)).getSynset().getWords();
                                    // Lemmas are trimmed and lower-cased, so "Automobile" and
                                    // "automobile " collapse into one entry.
                                    wordList.stream().filter((x) -> !synonyms.contains(x.getLemma().trim().toLowerCase())).forEach((x) -> synonyms.add(x.getLemma().trim().toLowerCase()));
                                }
                            } catch (Exception e) {
                                ;
                            }
                        }
                    }
                }

                wordIterator = synonyms.iterator();

                while(wordIterator.hasNext()) {
                    String word = (String)wordIterator.next();
                    // Each name carries the word, such as "WordNetBigram_car", with the constant
                    // value "1". The order follows HashSet iteration.
                    features.add(new Feature(this.getName() + "_" + word, "1"));
                }

                return features;
            }
        } else {
            // With no tokens a fresh empty list is returned.
            return new ArrayList<>();
        }
    }
}
