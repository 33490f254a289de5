/*
 * Builds a CAS whose four one-character lines lie on one row at lefts 0, 100, 200 and 300. It then
 * asks LineNeighborLeft for the lines left of the last one.
 */
package com.dorsadex.vds.nlp.fe.context;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;
import org.junit.Test;

public class LineNeighborLeftTest {

    @Test
    public void takesTheNearestLinesWithTheNearestLast() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        jCas.setDocumentText("a b c d");
        ViewUriUtil.setURI(jCas, new URI("file:doc.txt"));
        line(jCas, 0, 0);
        line(jCas, 2, 100);
        line(jCas, 4, 200);
        LineAnnotation focus = line(jCas, 6, 300);

        // Two of the three lines to the left are asked for, so the farthest one at 0 is left out.
        // The result lists 100 before 200, so the nearest comes last.
        List<LineAnnotation> lines = new LineNeighborLeft(2).select(new Document(jCas), focus, LineAnnotation.class, 2);

        assertEquals(Arrays.asList(100, 200), lines.stream().map(LineAnnotation::getPixelLeft).collect(Collectors.toList()));
    }

    /**
     * All lines share top 0 and bottom 10, so they differ only horizontally. Each covers one
     * character of the text.
     */
    private static LineAnnotation line(JCas jCas, int begin, int left) {
        LineAnnotation line = new LineAnnotation(jCas, begin, begin + 1);
        line.setPixelLeft(left);
        line.setPixelRight(left + 50);
        line.setPixelTop(0);
        line.setPixelBottom(10);
        line.addToIndexes();
        return line;
    }
}
