package com.dorsadex.nlp.uima.workflow.task.extract.processing;

/**
 * Classes implementing this interface can be chained together to
 * transform input string to normalizer-friendly string
 */
public interface NumberPreprocessor {

    /**
     * It is contract of this method to return at least
     * empty string
     *
     * @param s Non-null string
     *
     * @return Non-null string
     */
    String preprocess(String s);
}
