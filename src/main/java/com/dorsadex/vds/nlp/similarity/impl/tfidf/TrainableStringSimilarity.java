/*
 * Extends StringSimilarity with two ways to train a measure: a list of token strings or a raw
 * corpus string.
 */
package com.dorsadex.vds.nlp.similarity.impl.tfidf;

import com.dorsadex.vds.nlp.similarity.StringSimilarity;

import java.util.List;

/**
 * Interface for trainable string similarity measures.
 */
public interface TrainableStringSimilarity extends StringSimilarity {

    void train(List<String> tokens);

    void train(String corpus);
}
