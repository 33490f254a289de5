package com.dorsadex.nlp.uima.annotator.ie.sequence;

import java.util.List;
import java.util.Map;

/**
 * A common interface for sequence of tags processors.
 */
public interface ISequenceOfTagsProcessor {

    /**
     * Process scores of tags on words.
     * @param tagsScoresOnWords a list of tags scores
     * @return a list of outcomes
     */
    List<Outcome> process(List<Map<String, Double>> tagsScoresOnWords);

}
