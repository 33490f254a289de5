package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the Damerau-Levenshtein measure on to {@link info.debatty.java.stringsimilarity.Damerau}.
 */
public class DamerauImpl extends info.debatty.java.stringsimilarity.Damerau {
}
