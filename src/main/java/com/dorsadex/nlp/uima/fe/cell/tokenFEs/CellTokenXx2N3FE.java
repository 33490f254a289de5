/*
 * Cell-token extractor that passes the prefix Xx2N3_ to its base and overrides normalizeToken to
 * map each token through PatternsUtils.getXx2N3Pattern.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Token Xx2N3 pattern FE
 */
public class CellTokenXx2N3FE<FOCUS_T extends Annotation> extends BaseCellTokenFeatureExtractor<FOCUS_T> {

    public CellTokenXx2N3FE(){
        super("Xx2N3_");
    }

    @Override
    String normalizeToken(String token) {
        return PatternsUtils.getXx2N3Pattern(token);
    }
}
