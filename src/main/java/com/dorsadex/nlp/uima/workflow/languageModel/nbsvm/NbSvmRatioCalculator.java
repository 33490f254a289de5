/*
 * Computes smoothed naive Bayes log-count ratios from a positive and a negative term-frequency
 * multiset, limited to a given vocabulary. calculate gathers the filtered tokens, adds one to each
 * count, normalizes each side by its total and returns each token's log ratio, positive where the
 * token is relatively more frequent in the positive set.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.collect.Multiset;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.DoubleStream;

/**
 * Reference:<br/>
 * Baselines and Bigrams: Simple, Good Sentiment and Text Classification
 */
public class NbSvmRatioCalculator {

    /**
     * Tokens outside this set get no ratio.
     */
    private Set<String> termsToKeep;
    private Multiset<String> posTermFreq;
    private Multiset<String> negTermFreq;

    public NbSvmRatioCalculator(Set<String> termsToKeep, Multiset<String> posTermFreq, Multiset<String> negTermFreq) {
        this.termsToKeep = termsToKeep;
        this.posTermFreq = posTermFreq;
        this.negTermFreq = negTermFreq;
    }

    /**
     * Returns a HashMap, so its iteration order is not the token order; an empty token list gives
     * an empty map.
     */
    public Map<String, Double> calculate() {
        List<String> allTokens = getAllUniqueTokens();
        int tokenAmount = allTokens.size();

        double[] p = new double[tokenAmount], q = new double[tokenAmount];
        for (int i = 0; i < tokenAmount; i++) {
            String token = allTokens.get(i);
            p[i] = 1 + this.posTermFreq.count(token);
            q[i] = 1 + this.negTermFreq.count(token);
        }
        // total smoothed count of tokens per each class, used for normalization
        double totalP = DoubleStream.of(p).sum(),
                totalQ = DoubleStream.of(q).sum();

        Map<String, Double> resultMap = new HashMap<>(tokenAmount);
        for (int i = 0; i < tokenAmount; i++) {
            // Counts of 3 positive and 1 negative for one token and 0 and 1 for another give
            // p=[4,1] and q=[2,2], so the ratios are ln 1.6 and ln 0.4.
            double ratio = Math.log((p[i] / totalP) / (q[i] / totalQ));
            resultMap.put(allTokens.get(i), ratio);
        }
        return resultMap;
    }

    protected List<String> getAllUniqueTokens() {
        // use linked hash set to preserve order
        Set<String> uniqueTokens = new LinkedHashSet<>();
        uniqueTokens.addAll(posTermFreq.elementSet());
        uniqueTokens.addAll(negTermFreq.elementSet());
        List<String> allTokens = new ArrayList<>(uniqueTokens);
        // Filtering the list after the union keeps the positive-first order among the kept tokens.
        allTokens.retainAll(termsToKeep);
        return allTokens;
    }

}
