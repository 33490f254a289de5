package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the normalized Levenshtein measure on to {@link info.debatty.java.stringsimilarity.NormalizedLevenshtein}.
 */
public class NormalizedLevenshteinImpl extends info.debatty.java.stringsimilarity.NormalizedLevenshtein {
}
