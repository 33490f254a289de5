/*
 * Decodes the best path through two states. BI means inside a chunk whose last tag was B or I, and
 * SEO means outside after S, E or O. Each word's scores are grouped by the first letter of the tag
 * name, the best score for each state is carried forward with the tag that reached it, and a
 * backward walk from the SEO state at the last word rebuilds the path. Subclasses can rescale
 * scores through processScore and change the score of a missing tag through getDefaultValue.
 */
package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Picks the best-scoring valid BIESO tag sequence: B, S and O may only follow S, E or O
 * (or the start), while I and E may only follow B or I.
 */
public class SequenceOfBIESOTagsProcessor implements ISequenceOfTagsProcessor {

    @Override
    public List<Outcome> process(final List<Map<String, Double>> maxent) {
        List<Outcome> outcomes = new ArrayList<>();

        // set any value here, can affect results
        final double defaultValue = getDefaultValue();

        // Indexed by word: biPrev.get(k) is the tag that gives the best path ending in state BI at
        // word k.
        List<String> biPrev = new ArrayList<>(); // store prev tags for BI state
        List<String> seoPrev = new ArrayList<>(); // store prev tags for SEO state
        List<Double> vbiPrev = new ArrayList<>(); // BI scores
        List<Double> vseoPrev = new ArrayList<>(); // SEO scores

        vbiPrev.add(Double.NEGATIVE_INFINITY);
        vseoPrev.add(0.);

        int t = 1;
        // Maps a tag letter to the full tag name last seen with it, e.g. B to B-PER, so that
        // outcomes report full names.
        Map<String, String> bieso = new HashMap<>(); // bieso mapping

        for (Map<String, Double> uw : maxent) {
            Map<String, Double> u = collectTagScores(uw, bieso);
            final Double vbiPrevlogt = vbiPrev.get(t - 1);
            final Double vseoPrevlogt = vseoPrev.get(t - 1);

            // Example with raw scores: word 1 {B:0.6, S:0.3, O:0.1} gives BI=0.6 via B and SEO=0.3
            // via S; word 2 {E:0.7, O:0.3} gives SEO=0.6+0.7=1.3 via E, so the walk returns B then
            // E.
            double vb = vseoPrevlogt + u.getOrDefault("B", defaultValue);
            double vi = vbiPrevlogt + u.getOrDefault("I", defaultValue);
            double vs = vseoPrevlogt + u.getOrDefault("S", defaultValue);
            double vo = vseoPrevlogt + u.getOrDefault("O", defaultValue);
            double ve = vbiPrevlogt + u.getOrDefault("E", defaultValue);

            if (vb > vi) {

                vbiPrev.add(vb);
                biPrev.add("B");

            } else {

                vbiPrev.add(vi);
                biPrev.add("I");
            }

            double vse = vs;
            String vseEtag = "S";

            if (vo > vse) {
                vse = vo;
                vseEtag = "O";
            }

            if (ve > vse) {
                vse = ve;
                vseEtag = "E";
            }

            vseoPrev.add(vse);
            seoPrev.add(vseEtag);

            t++;
        }

        // t now equals the number of words.
        t--;

        boolean inSEOpath = true;
        Double score = null;

        while (t > 0) {
            t--;
            String ntag;

            if (inSEOpath) {
                ntag = seoPrev.get(t);
                inSEOpath = !ntag.equals("E");

            } else {
                ntag = biPrev.get(t);
                inSEOpath = ntag.equals("B");
            }

            // The outcome carries the word's raw input score for that tag, not the processed score
            // used in the search.
            score = maxent.get(t).get(bieso.get(ntag));
            outcomes.add(new Outcome(bieso.get(ntag), score));
        }

        // The walk collected tags from the last word back to the first.
        Collections.reverse(outcomes);

        return outcomes;
    }

    protected double getDefaultValue() {
        return -Double.MAX_VALUE;
    }

    private Map<String, Double> collectTagScores(Map<String, Double> uw, Map<String, String> bieso) {
        Map<String, Double> u = new HashMap<>();
        for (Map.Entry<String, Double> tu : uw.entrySet()) {
            // Only the first character of the tag name picks the BIESO slot.
            final String name = tu.getKey().substring(0, 1);
            bieso.put(name, tu.getKey());
            u.put(name, processScore(tu.getValue()));
        }
        return u;
    }

    /**
     * Identity here; the log-prob subclass turns scores into logs.
     */
    protected double processScore(double score) {
        return score;
    }

}
