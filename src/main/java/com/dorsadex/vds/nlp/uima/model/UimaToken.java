/*
 * Adapts a token-layer token annotation to the Token interface, delegating everything except
 * toString to the generic element base.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

public class UimaToken extends UimaElement<Token.Descriptor, org.cleartk.token.type.Token> implements Token {

    protected UimaToken(UimaDocument document, org.cleartk.token.type.Token token) {
        super(document, token);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaToken.class)
                .add("super", super.toString())
                .toString();

    }
}
