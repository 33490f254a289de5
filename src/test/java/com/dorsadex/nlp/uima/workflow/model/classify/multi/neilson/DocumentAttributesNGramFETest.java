/*
 * Mocks a document with one attribute, "city", that covers a single token. It checks that the
 * extractor, built with an empty list and 2, yields exactly one feature.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Collections;

import org.junit.Test;

public class DocumentAttributesNGramFETest {

    @Test
    public void singleTokenAttributeGivesOneGram() {
        DocumentAttribute attribute = mock(DocumentAttribute.class);
        when(attribute.getName()).thenReturn("city");
        when(attribute.getValue()).thenReturn("Paris");
        Token token = mock(Token.class);
        when(token.getText()).thenReturn("Paris");
        Document document = mock(Document.class);
        when(document.findAll(DocumentAttribute.class)).thenReturn(Collections.singletonList(attribute));
        // The attribute covers only one token, "Paris", so no gram longer than one token can be
        // formed from it.
        when(document.findCovered(Token.class, attribute)).thenReturn(Collections.singletonList(token));

        DocumentAttributesNGramFE<Element> fe = new DocumentAttributesNGramFE<>(Collections.emptyList(), 2);

        // The content argument is a bare mock, so the feature must come from the document's
        // attributes.
        assertEquals(1, fe.extract(document, mock(Content.class)).size());
    }
}
