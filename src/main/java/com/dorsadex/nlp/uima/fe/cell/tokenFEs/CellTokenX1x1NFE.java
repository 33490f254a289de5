/*
 * Cell-token extractor that passes the prefix X1x1N_ to its base and overrides normalizeToken to
 * map each token through PatternsUtils.getX1x1NPattern.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Token X1x1N pattern FE
 */
public class CellTokenX1x1NFE<FOCUS_T extends Annotation> extends BaseCellTokenFeatureExtractor<FOCUS_T> {

    public CellTokenX1x1NFE() {
        super("X1x1N_");
    }

    @Override
    String normalizeToken(String token) {
        return PatternsUtils.getX1x1NPattern(token);
    }
}
