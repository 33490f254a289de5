/*
 * Counts the Token annotations inside the focus annotation and always returns exactly one feature
 * whose value is that count, or 0 when it covers no tokens.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

public class TokenCountFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "TokenCount";

    public TokenCountFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        int count = 0;
        // selectCovered keeps only tokens whose span lies fully inside the focus, so a token that
        // crosses its edge is not counted.
        List<Token> tokens = JCasUtil.selectCovered(Token.class, focusAnnotation);
        if (tokens != null) {
            count = tokens.size();
        }
        return Collections.singletonList(new Feature(getName(), count));
    }
}
