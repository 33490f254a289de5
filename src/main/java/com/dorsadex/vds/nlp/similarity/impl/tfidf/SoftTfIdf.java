/*
 * Wraps a SecondString SoftTFIDF scorer so it can be trained on text and then queried as a
 * similarity or a distance. Token comparison comes from a StringSimilarity that
 * StringDistanceAdapter presents to SoftTFIDF, Levenshtein by default, passed in with
 * tokenMatchThreshold. similarity delegates to the scorer and distance is its complement.
 */
package com.dorsadex.vds.nlp.similarity.impl.tfidf;

import com.wcohen.ss.BasicStringWrapper;
import com.wcohen.ss.BasicStringWrapperIterator;
import com.wcohen.ss.SoftTFIDF;
import com.wcohen.ss.api.StringWrapperIterator;
import com.wcohen.ss.tokens.SimpleTokenizer;
import com.dorsadex.vds.nlp.similarity.StringSimilarity;
import com.dorsadex.vds.nlp.similarity.impl.Levenshtein;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper for {@link SoftTFIDF}.
 */
public class SoftTfIdf implements TrainableStringSimilarity {

    /**
     * Defaults for the no-argument constructor; field initializers run before every constructor
     * body, so the other constructors overwrite them before building softTFIDFImpl.
     */
    private StringDistanceAdapter distanceAdapter = new StringDistanceAdapter(new Levenshtein());
    private double tokenMatchThreshold = 0.9;

    /**
     * Transient, so Java serialization skips it; readObject rebuilds it from the two fields above.
     */
    private transient SoftTFIDF softTFIDFImpl;

    public SoftTfIdf() {
        softTFIDFImpl = new SoftTFIDF(distanceAdapter, tokenMatchThreshold);
    }

    public SoftTfIdf(StringSimilarity similarity) {
        this.distanceAdapter = new StringDistanceAdapter(similarity);
        softTFIDFImpl = new SoftTFIDF(distanceAdapter, tokenMatchThreshold);
    }

    public SoftTfIdf(StringSimilarity similarity, double tokenMatchThreshold) {
        this.distanceAdapter = new StringDistanceAdapter(similarity);
        this.tokenMatchThreshold = tokenMatchThreshold;
        softTFIDFImpl = new SoftTFIDF(distanceAdapter, tokenMatchThreshold);
    }

    @Override
    public void train(List<String> tokens) {
        StringWrapperIterator iterator = new BasicStringWrapperIterator(
                tokens.stream().map(t -> new BasicStringWrapper(t)).iterator());
        softTFIDFImpl.train(iterator);
    }

    @Override
    public void train(String corpus) {
        // Splits the corpus with the library's default tokenizer and trains on each token value as
        // a separate string, whereas train(List) uses the caller's strings as given.
        SimpleTokenizer tokenizer = SimpleTokenizer.DEFAULT_TOKENIZER;
        Iterator<BasicStringWrapper> tokensIterator =
                Arrays.stream(tokenizer.tokenize(corpus)).map(t -> new BasicStringWrapper(t.getValue())).iterator();
        StringWrapperIterator iterator = new BasicStringWrapperIterator(tokensIterator);
        softTFIDFImpl.train(iterator);
    }

    @Override
    public double similarity(String left, String right) {
        return softTFIDFImpl.score(left, right);
    }

    @Override
    public double distance(String left, String right) {
        // For example, a score of 0.8 gives a distance of 0.2.
        return 1 - similarity(left, right);
    }


    /**
     * Recreates the transient SoftTFIDF instance during deserialisation.
     */
    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        in.defaultReadObject();

        // Must follow defaultReadObject so the adapter and threshold are restored first; the
        // rebuilt scorer has not had train called on it.
        softTFIDFImpl = new SoftTFIDF(distanceAdapter, tokenMatchThreshold);
    }
}
