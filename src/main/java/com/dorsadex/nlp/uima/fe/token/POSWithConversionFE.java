/*
 * Maps a token's part-of-speech tag onto a small set of coarse categories and emits it as a single
 * feature, named "pos[0]" by default. The lookup table is built once in a static block and shared
 * read-only by all instances.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * Part of Speech Tagging with conversion Extractor.
 * <p>Maps the token's POS tag to a simplified tag.</p>
 */
public class POSWithConversionFE extends BaseFeatureExtractor<Token> {

    /**
     * Keys are Penn Treebank-style tags, including bracket tokens such as -LRB-; several fine tags
     * share one category, e.g. JJ, JJR and JJS all become ADJ, and VB through VBZ all become VERB.
     */
    public static final Map<String, String> simplePOSTagMap;

    private static final String FEATURE_NAME = "pos[0]";

    static {
        // Filled as a mutable map and only then wrapped, so the public field is assigned once,
        // complete, and callers cannot modify it.
        Map<String, String> tempMap = new HashMap<String, String>();

        tempMap.put("CC", "PUNCT");
        tempMap.put("CD", "NUM");
        tempMap.put("DT", "DET");
        tempMap.put("EX", "ADV");
        tempMap.put("FW", "FW");
        tempMap.put("IN", "PREP");
        tempMap.put("JJ", "ADJ");
        tempMap.put("JJR", "ADJ");
        tempMap.put("JJS", "ADJ");
        tempMap.put("LS", "SYM");
        tempMap.put("MD", "VERB");
        tempMap.put("NN", "NOUN");
        tempMap.put("NNS", "NOUN");
        tempMap.put("NNP", "NOUN");
        tempMap.put("NNPS", "NOUN");
        tempMap.put("PDT", "DET");
        tempMap.put("POS", "SYM");
        tempMap.put("PRP", "NOUN");
        tempMap.put("PRP$", "NOUN");
        tempMap.put("RB", "ADV");
        tempMap.put("RBR", "ADV");
        tempMap.put("RBS", "ADV");
        tempMap.put("RP", "PREP");
        tempMap.put("SYM", "SYM");
        tempMap.put("TO", "PREP");
        tempMap.put("UH", "VERB");
        tempMap.put("VB", "VERB");
        tempMap.put("VBD", "VERB");
        tempMap.put("VBG", "VERB");
        tempMap.put("VBN", "VERB");
        tempMap.put("VBP", "VERB");
        tempMap.put("VBZ", "VERB");
        tempMap.put("WDT", "DET");
        tempMap.put("WP", "NOUN");
        tempMap.put("WP$", "NOUN");
        tempMap.put("WRB", "ADV");
        tempMap.put("#", "PUNCT");
        tempMap.put("$", "PUNCT");
        tempMap.put("\"", "PUNCT");
        tempMap.put("(", "PUNCT");
        tempMap.put(")", "PUNCT");
        tempMap.put(",", "PUNCT");
        tempMap.put(".", "PUNCT");
        tempMap.put(":", "PUNCT");
        tempMap.put("-LRB-", "PUNCT");
        tempMap.put("-RRB-", "PUNCT");
        tempMap.put("-LSB-", "PUNCT");
        tempMap.put("-RSB-", "PUNCT");
        tempMap.put("-LCB-", "PUNCT");
        tempMap.put("-RCB-", "PUNCT");

        // make an immutable reference to the completed map:
        simplePOSTagMap = Collections.unmodifiableMap(tempMap);
    }

    public POSWithConversionFE() {
        super(FEATURE_NAME);
    }

    /**
     * Passes a caller-chosen feature name to the base class in place of "pos[0]"; the tag mapping
     * is unchanged.
     */
    public POSWithConversionFE(String name) {
        super(name);
    }

    @Override
    public Collection<Feature> extract(Document document, Token token) throws FeatureExtractorException {
        String pos = token.getPos();
        // A tag absent from the map, or a null tag, gives a null feature value rather than an
        // exception; e.g. "VBZ" gives "VERB" but "XX" gives null.
        Feature feature = new Feature(featureName, toSimplePosTag(pos));
        return Collections.singletonList(feature);
    }

    /**
     * Plain map lookup with no case folding, so "nn" does not match "NN".
     */
    private static String toSimplePosTag(String pos) {
        return simplePOSTagMap.get(pos);
    }
}
