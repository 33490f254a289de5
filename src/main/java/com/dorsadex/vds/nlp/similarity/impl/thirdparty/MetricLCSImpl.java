package com.dorsadex.vds.nlp.similarity.impl.thirdparty;

/**
 * Hands the metric LCS measure on to {@link info.debatty.java.stringsimilarity.MetricLCS}.
 */
public class MetricLCSImpl extends info.debatty.java.stringsimilarity.MetricLCS {
}
