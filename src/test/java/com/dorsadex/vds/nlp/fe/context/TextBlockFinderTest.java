/*
 * Builds one page of text blocks set in a single row and checks what TextBlockFinder.getRight
 * returns for the focus block. One case checks the limit on how many blocks come back; the other
 * reuses a CAS after reset.
 */
package com.dorsadex.vds.nlp.fe.context;

import static org.junit.Assert.assertEquals;

import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;

import java.util.List;

import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.jcas.JCas;
import org.junit.Test;

public class TextBlockFinderTest {

    @Test
    public void returnsNoMoreBlocksThanTheLimit() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        TextBlockAnnotation focus = page(jCas, 20, 40);

        // Two blocks lie right of the focus, at lefts 20 and 40; a limit of 1 keeps only the
        // nearer one.
        List<TextBlockAnnotation> right = TextBlockFinder.forAnnotation(jCas, focus).getRight(1);

        assertEquals(1, right.size());
        assertEquals(20, right.get(0).getPixelLeft());
    }

    @Test
    public void findsTheBlocksOfTheNextDocumentInTheSameCas() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        // A finder is first used on one document and the CAS is then reset and refilled. The
        // second call must therefore see only the new annotations, whatever the first one found.
        TextBlockFinder.forAnnotation(jCas, page(jCas, 20)).getRight(5);
        jCas.reset();

        List<TextBlockAnnotation> right = TextBlockFinder.forAnnotation(jCas, page(jCas, 40, 60)).getRight(5);

        assertEquals(2, right.size());
        // Both new blocks come back ordered by left edge, so index 1 is the block at 60.
        assertEquals(60, right.get(1).getPixelLeft());
    }

    /** One page holding a focus block at left 0 and a block at each given left, all on one row. */
    private static TextBlockAnnotation page(JCas jCas, int... lefts) {
        // The text has nine characters. The focus covers 0 to 5, and the extra blocks cover 6-7
        // and 8-9, so at most two lefts fit inside the page.
        jCas.setDocumentText("focus a b");
        PageAnnotation page = new PageAnnotation(jCas, 0, 9);
        page.setPageNumber(0);
        page.addToIndexes();
        TextBlockAnnotation focus = block(jCas, 0, 0, 5);
        for (int i = 0; i < lefts.length; i++) {
            block(jCas, lefts[i], 6 + 2 * i, 7 + 2 * i);
        }
        return focus;
    }

    private static TextBlockAnnotation block(JCas jCas, int left, int begin, int end) {
        TextBlockAnnotation block = new TextBlockAnnotation(jCas, begin, end);
        block.setPageNumber(0);
        block.setPixelLeft(left);
        // Every block is 10 wide and spans top 0 to bottom 10, so all share the focus's row and
        // differ only in their left edge.
        block.setPixelRight(left + 10);
        block.setPixelTop(0);
        block.setPixelBottom(10);
        block.addToIndexes();
        return block;
    }
}
