/*
 * Places two "date" entity mentions in one ClearTK sentence and runs the forward and reverse
 * same-entity position extractors on the first mention. The check is that the reverse count gives
 * its own feature name and counts from the end.
 */
package com.dorsadex.nlp.uima.fe.ner;

import static org.junit.Assert.assertEquals;

import com.dorsadex.vds.nlp.fe.Document;

import java.net.URI;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.token.type.Sentence;
import org.cleartk.util.ViewUriUtil;
import org.junit.Test;

public class SameNamedEntityPositionToLastInCoveringFETest {

    @Test
    public void reverseCountHasItsOwnName() throws Exception {
        JCas jcas = JCasFactory.createJCas();
        jcas.setDocumentText("from 01/02 to 03/04");
        ViewUriUtil.setURI(jcas, URI.create("file:/doc.txt"));
        // The sentence covers the whole 19-character text, so both mentions, "01/02" at 5 to 10
        // and "03/04" at 14 to 19, fall within it.
        new Sentence(jcas, 0, 19).addToIndexes();
        NamedEntityMention first = new NamedEntityMention(jcas, 5, 10);
        first.setMentionType("date");
        first.addToIndexes();
        NamedEntityMention second = new NamedEntityMention(jcas, 14, 19);
        second.setMentionType("date");
        second.addToIndexes();
        Document document = new Document(jcas);

        Feature forward = new SameNamedEntityPositionInCoveringFE<>(Sentence.class).extract(document, first).iterator().next();
        Feature reverse = new SameNamedEntityPositionToLastInCoveringFE<>(Sentence.class).extract(document, first).iterator().next();

        // Counting same-type entities in the sentence from the start, the first mention is number
        // 1; counting back from the last, it is number 2 of the two.
        assertEquals("NER_POSITION_date=1", forward.getName() + "=" + forward.getValue());
        assertEquals("NER_REVERSE_POSITION_date=2", reverse.getName() + "=" + reverse.getValue());
    }
}
