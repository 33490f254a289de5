/*
 * Emits one feature holding the character length of the whole document text through two entry
 * points: a UIMA one that reads the focus annotation's view text and an SDK one that reads the
 * document's text. Neither looks at the focus or element span, and both return a one-element list.
 */
package com.dorsadex.nlp.uima.fe.sentence;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@FeatureName(DocumentTextLengthFE.FEATURE_NAME)
public class DocumentTextLengthFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    /**
     * The value stored under this name is a character count, not a token count.
     */
    public static final String FEATURE_NAME = "numSeqTokens";

    public DocumentTextLengthFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus) throws FeatureExtractorException {
        // Counts characters of the whole view text, not of the focus span, so every focus in a
        // document gets the same value.
        int applicationLength = focus.getView().getDocumentText().length();

        // The singleton list cannot be changed, so callers cannot add to it.
        return Collections.singletonList(new Feature(FEATURE_NAME, applicationLength));
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        // The element is ignored, so a 12-character text yields 12 for every element.
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME, document.getText().length()));
    }
}
