/*
 * Cell-token extractor that passes the prefix XxN_ to its base and overrides normalizeToken to map
 * each token through PatternsUtils.getXxNPattern.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.nlp.uima.util.PatternsUtils;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Token XxN pattern FE
 */
public class CellTokenXxNFE<FOCUS_T extends Annotation> extends BaseCellTokenFeatureExtractor<FOCUS_T> {

    public CellTokenXxNFE(){
        super("XxN_");
    }

    @Override
    String normalizeToken(String token) {
        return PatternsUtils.getXxNPattern(token);
    }

}
