package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the Levenshtein measure on to {@link info.debatty.java.stringsimilarity.Levenshtein}.
 */
public class LevenshteinImpl extends info.debatty.java.stringsimilarity.Levenshtein {
}
