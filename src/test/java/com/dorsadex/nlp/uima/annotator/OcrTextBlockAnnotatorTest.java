/*
 * Checks how OcrTextBlockAnnotator groups positioned lines into text blocks. The first test uses
 * the UIMA annotator on a CAS with pixel-placed lines. The second uses the document-model
 * annotator of the same name on layout blocks from the IE parser.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class OcrTextBlockAnnotatorTest {

    @Test
    public void rowJoinsNearestLineFirstIntoOneBlock() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        // Offsets: "Total" is 0 to 5, "Amount" is 6 to 12 and "USD" is 13 to 16; the page covers
        // all 16 characters.
        jCas.setDocumentText("Total\nAmount\nUSD");
        new PageAnnotation(jCas, 0, 16).addToIndexes();
        // All three lines are 20 pixels tall with tops 90, 95 and 100, so their vertical ranges
        // overlap. Horizontally, Total spans 0 to 100, USD 150 to 250 and Amount 300 to 400. USD
        // is therefore the line nearest Total even though Amount comes first in the text, and all
        // three still end up in one block.
        line(jCas, 0, 5, 90, 0, 100);
        line(jCas, 6, 12, 95, 300, 400);
        line(jCas, 13, 16, 100, 150, 250);

        SimplePipeline.runPipeline(jCas, OcrTextBlockAnnotator.getDescription());

        // Only blocks with children are compared. Newlines are replaced with spaces, so the joined
        // block reads "Total Amount USD".
        List<String> blocks = JCasUtil.select(jCas, TextBlockAnnotation.class).stream()
                .filter(block -> block.getChildren() != null)
                .map(block -> block.getCoveredText().replace('\n', ' '))
                .collect(Collectors.toList());
        assertEquals("[Total Amount USD]", blocks.toString());
    }

    @Test
    public void joinedLayoutBlocksAreNotAlsoKeptAlone() {
        // The two blocks overlap vertically (90 to 110 and 95 to 115) and are separated by a gap
        // of 50 pixels. The expected list holds only the joined block, not the two originals.
        String html = "<page><block l=\"0\" r=\"100\" t=\"90\" b=\"110\">Total</block> "
                + "<block l=\"150\" r=\"250\" t=\"95\" b=\"115\">Amount</block></page>";
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(html).documentId("row.html").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        // The document must be writable before the annotator adds its blocks.
        document.setMode(new DocumentMode().readOnly(false));

        // The name is fully qualified because the unqualified OcrTextBlockAnnotator in this
        // package is the UIMA one used in the first test.
        new com.dorsadex.vds.nlp.uima.annotator.OcrTextBlockAnnotator().process(document);

        List<String> blocks = document.findAll(LayoutBlock.class).stream()
                .map(LayoutBlock::getText).collect(Collectors.toList());
        assertEquals("[Total  Amount]", blocks.toString());
    }

    /**
     * Builds a line that is always 20 pixels tall, so lines overlap vertically whenever their tops
     * differ by less than 20.
     */
    private static void line(JCas jCas, int begin, int end, int top, int left, int right) {
        LineAnnotation line = new LineAnnotation(jCas, begin, end);
        line.setPixelTop(top);
        line.setPixelBottom(top + 20);
        line.setPixelLeft(left);
        line.setPixelRight(right);
        line.addToIndexes();
    }
}
