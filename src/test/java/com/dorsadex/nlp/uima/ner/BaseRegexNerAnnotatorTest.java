/*
 * Builds a regex NER engine whose pattern starts with an optional digit group, runs it on "25
 * USD", and checks that processing ends and that the first mention covers only the digits.
 */
package com.dorsadex.nlp.uima.ner;

import static org.junit.Assert.assertEquals;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ne.type.NamedEntityMention;
import org.junit.Test;

public class BaseRegexNerAnnotatorTest {

    /**
     * The 10-second timeout makes a matching loop that never advances fail the test instead of
     * blocking the build.
     */
    @Test(timeout = 10_000)
    public void optionalGroupAtMatchStartEnds() throws Exception {
        // the amount group is optional, so the match at " USD" has an empty group at its start
        AnalysisEngine engine = AnalysisEngineFactory.createEngine(
                BaseRegexNerAnnotator.getDescription(BaseRegexNerAnnotator.class, false, "(\\d*)\\s*USD", "amount"));
        JCas jcas = engine.newJCas();
        jcas.setDocumentText("25 USD");

        engine.process(jcas);

        // The mention covers group 1 of the match at offset 0, which is "25", not the whole "25
        // USD".
        assertEquals("25", JCasUtil.select(jcas, NamedEntityMention.class).iterator().next().getCoveredText());
    }
}
