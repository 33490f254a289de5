/*
 * Cell-token extractor that passes the prefix X1xN3_ to its base and overrides normalizeToken to
 * map each token through PatternsUtils.getX1xN3Pattern.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Token X1xN3 pattern FE
 */
public class CellTokenX1xN3FE<FOCUS_T extends Annotation> extends BaseCellTokenFeatureExtractor<FOCUS_T> {

    public CellTokenX1xN3FE(){
        super("X1xN3_");
    }

    @Override
    String normalizeToken(String token) {
        return PatternsUtils.getX1xN3Pattern(token);
    }
}
