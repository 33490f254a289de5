/*
 * Places two person mentions, "Bob" and "Cid", in a short sentence and checks that the distance
 * feature of the later token "today" is measured to the nearer mention and scaled by the text
 * length.
 */
package com.dorsadex.nlp.uima.fe.token;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.nlp.fe.Document;

import java.net.URI;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Token;
import org.cleartk.util.ViewUriUtil;
import org.junit.Test;

public class DistanceToNearestNerTypeFETest {

    @Test
    public void laterTokenGetsTheGapToTheNearerLaterMention() throws Exception {
        JCas jcas = JCasFactory.createJCas();
        jcas.setDocumentText("Ann met Bob and Cid today");
        // The view gets a document URI before the CAS is wrapped in a Document.
        ViewUriUtil.setURI(jcas, URI.create("file:/doc.txt"));
        Token ann = new Token(jcas, 0, 3);
        ann.addToIndexes();
        // "today" spans 20 to 25, one space after "Cid" at 16 to 19.
        Token today = new Token(jcas, 20, 25);
        today.addToIndexes();
        for (int[] span : new int[][]{{8, 11}, {16, 19}}) {
            NamedEntityMention mention = new NamedEntityMention(jcas, span[0], span[1]);
            mention.setMentionType("person");
            mention.addToIndexes();
        }
        DistanceToNearestNerTypeFE<Token> fe = new DistanceToNearestNerTypeFE<>();
        Document document = new Document(jcas);

        // onStart runs before extract and receives the focus type Token.
        fe.onStart(document, Token.class);

        // Only the first feature extracted for "today" is checked.
        Feature feature = fe.extract(document, today).iterator().next();
        // one character between "Cid" and "today", over 25 characters
        assertEquals(0.04, (Double) feature.getValue(), 1e-9);
    }
}
