/*
 * Runs the date annotator in two ways. As a uimaFIT engine over a JCas, each date becomes a
 * NamedEntityMention of type "date", listed in text order. Called directly, findNERs returns a
 * list whose size shows whether any date was found.
 */
package com.dorsadex.nlp.uima.ner;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ne.type.NamedEntityMention;
import org.junit.Test;

/**
 * Runs the date NER annotator, built on the graph-regexp chunker, as a UIMA engine.
 */
public class DateNerAnnotator2Test {

    @Test
    public void annotatesEachDateOfTheText() throws Exception {
        AnalysisEngine engine = AnalysisEngineFactory.createEngine(DateNerAnnotator2.getDescription());
        JCas jcas = engine.newJCas();
        jcas.setDocumentText("Invoice dated March 3 2019, payment due 15 April 2019 at the latest.");

        engine.process(jcas);

        List<String> dates = JCasUtil.select(jcas, NamedEntityMention.class).stream()
                .map(m -> m.getCoveredText() + "/" + m.getMentionType())
                .collect(Collectors.toList());
        // Both written orders are matched, month-day-year and day-month-year, and the comma after
        // the first year stays outside the span.
        assertEquals(List.of("March 3 2019/date", "15 April 2019/date"), dates);
    }

    @Test
    public void wordsBetweenChunksBreakTheSequence() {
        // month, day and year must follow one another: "March" and "2019" apart are no date
        assertEquals(0, new DateNerAnnotator2().findNERs("March was busy, 2019 too").size());
    }

    @Test
    public void wordsStartingWithAMonthAreNoMonth() {
        // "Mayor" begins with "May" but must not count as a month, so the lone "2019" gives no
        // date.
        assertEquals(0, new DateNerAnnotator2().findNERs("Town Mayor 2019 report").size());
    }
}
