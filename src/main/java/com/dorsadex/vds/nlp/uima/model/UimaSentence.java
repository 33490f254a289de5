/*
 * Adapts a token-layer sentence annotation to the Sentence interface; apart from toString, all
 * behaviour comes from the generic element base, which receives the document and the annotation.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;

public class UimaSentence extends UimaElement<Sentence.Descriptor, org.cleartk.token.type.Sentence> implements Sentence {

    protected UimaSentence(UimaDocument document, org.cleartk.token.type.Sentence sentence) {
        super(document, sentence);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaSentence.class)
                .add("super", super.toString())
                .toString();

    }
}
