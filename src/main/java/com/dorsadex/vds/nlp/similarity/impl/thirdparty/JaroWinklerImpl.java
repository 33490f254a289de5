package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the Jaro-Winkler measure on to {@link info.debatty.java.stringsimilarity.JaroWinkler}.
 */
public class JaroWinklerImpl extends info.debatty.java.stringsimilarity.JaroWinkler {
}
