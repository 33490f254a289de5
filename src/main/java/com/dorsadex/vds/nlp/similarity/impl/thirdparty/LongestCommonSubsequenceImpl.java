package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the longest common subsequence measure on to {@link info.debatty.java.stringsimilarity.LongestCommonSubsequence}.
 */
public class LongestCommonSubsequenceImpl extends info.debatty.java.stringsimilarity.LongestCommonSubsequence {
}
