/*
 * IeTagAnnotator reads markup from a source view and writes plain text with page, table, row,
 * cell, line and extraction tag annotations to a target view. The tests check colspan handling,
 * zero-based page and row numbers, and gold marking. They also check IeParser's text after a
 * script element and that the annotator still finds the tag when the gold-tags parameter is
 * omitted.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.annotator.ie.IeWhitespaceFilter;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class IeTagAnnotatorTest {

    /**
     * Row one has a cell with colspan 2 ("Invoice") and a cell "No". Row two has cells A, B and
     * INV-42. That gives five cells, and with the second page's "Total 100" six lines.
     */
    private static final String TAGGED_DOCUMENT =
            "<page><table><tr><td colspan=\"2\"><line>Invoice</line></td><td><line>No</line></td></tr>"
                    + "<tr><td><line>A</line></td><td><line>B</line></td>"
                    + "<td><line><invoicenumber class=\"extraction-tag\" tagorder=\"1\">INV-42</invoicenumber></line></td></tr></table></page>"
                    + "<page><line>Total 100</line></page>";

    @Test
    public void parsesPagesTablesRowsLinesAndTags() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        // Only the source view is filled; the target view is read back after the pipeline runs.
        jCas.createView("source").setDocumentText(TAGGED_DOCUMENT);

        SimplePipeline.runPipeline(jCas, IeTagAnnotator.getDescription("source", "target", true,
                Collections.singletonList(IeWhitespaceFilter.class), Collections.singleton("invoicenumber")));

        JCas target = jCas.getView("target");
        // No '<' remains in the target text, so the markup has been removed.
        assertFalse(target.getDocumentText().contains("<"));

        List<PageAnnotation> pages = new ArrayList<>(JCasUtil.select(target, PageAnnotation.class));
        assertEquals(2, pages.size());
        // Page numbers start at zero, so the second page is 1.
        assertEquals(1, pages.get(1).getPageNumber());
        assertTrue(pages.get(1).getCoveredText().contains("Total 100"));

        assertEquals(1, JCasUtil.select(target, TableAnnotation.class).size());
        assertEquals(2, JCasUtil.select(target, RowAnnotation.class).size());
        assertEquals(6, JCasUtil.select(target, LineAnnotation.class).size());

        // the first cell spans two columns, so the cell after it starts at column 2
        List<CellAnnotation> cells = new ArrayList<>(JCasUtil.select(target, CellAnnotation.class));
        assertEquals(5, cells.size());
        assertEquals("No", cells.get(1).getCoveredText().trim());
        assertEquals(2, cells.get(1).getSColLeft());
        // cells.get(4) is the INV-42 cell in the second row, and rows also count from zero.
        assertEquals(1, cells.get(4).getRowNumber());

        List<ExtractionTagAnnotation> tags = new ArrayList<>(JCasUtil.select(target, ExtractionTagAnnotation.class));
        assertEquals(1, tags.size());
        assertEquals("invoicenumber", tags.get(0).getName());
        assertEquals("INV-42", tags.get(0).getCoveredText());
        // The tag is marked gold because invoicenumber is in the gold set passed at 569.
        assertTrue(tags.get(0).getGoldTag());
    }

    @Test
    public void keepsParentTextAfterAClosedScript() {
        // The script body "x=1" is dropped, while the " 100" after the closed script still joins
        // the paragraph's text.
        String text = IeParser.newInstance().parse("<html><body><p>Total<script>x=1</script> 100</p></body></html>").getText();

        assertEquals("Total 100", text.trim());
    }

    @Test
    public void parsesWithoutGoldExtractionTagsParameter() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        jCas.createView("source").setDocumentText(TAGGED_DOCUMENT);

        // Only the two view parameters are given, yet the tag is still annotated.
        SimplePipeline.runPipeline(jCas, AnalysisEngineFactory.createEngineDescription(IeTagAnnotator.class,
                IeTagAnnotator.PARAM_SOURCE_VIEW, "source", IeTagAnnotator.PARAM_TARGET_VIEW, "target"));

        assertEquals(1, JCasUtil.select(jCas.getView("target"), ExtractionTagAnnotation.class).size());
    }
}
