/*
 * Runs a minimal BaseNerAnnotator subclass whose finder returns a match nested inside another and
 * checks that the CAS ends up with one mention per distinct place, in text order.
 */
package com.dorsadex.nlp.uima.ner;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ne.type.NamedEntityMention;
import org.junit.Test;

public class BaseNerAnnotatorTest {

    @Test
    public void overlappingEntityIsAnnotatedOnce() throws Exception {
        // The anonymous subclass fixes the mention type and returns the same three findings for
        // any text.
        BaseNerAnnotator annotator = new BaseNerAnnotator() {
            @Override
            protected String getMentionType() {
                return "city";
            }

            @Override
            protected List<NER> findNERs(String document) {
                // the same city found twice, as by two overlapping search windows
                return Arrays.asList(new NER("New York", 0, 8), new NER("York", 4, 8), new NER("Boston", 9, 15));
            }
        };
        JCas jcas = JCasFactory.createJCas();
        jcas.setDocumentText("New York Boston");

        annotator.process(jcas);

        // select yields the mentions in annotation index order, by begin offset, so the list reads
        // left to right.
        List<String> mentions = JCasUtil.select(jcas, NamedEntityMention.class).stream()
                .map(NamedEntityMention::getCoveredText).collect(Collectors.toList());
        // "York" at 4 to 8 lies inside "New York" at 0 to 8 and is not added again.
        assertEquals(Arrays.asList("New York", "Boston"), mentions);
    }
}
