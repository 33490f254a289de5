/*
 * Cell-token extractor that passes the prefix X1x2N3_ to its base and overrides normalizeToken to
 * map each token through PatternsUtils.getX1x2N3Pattern.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Token X1x2N3 pattern FE
 */
public class CellTokenX1x2N3FE<FOCUS_T extends Annotation> extends BaseCellTokenFeatureExtractor<FOCUS_T> {

    public CellTokenX1x2N3FE(){
        super("X1x2N3_");
    }

    @Override
    String normalizeToken(String token) {
        return PatternsUtils.getX1x2N3Pattern(token);
    }
}
