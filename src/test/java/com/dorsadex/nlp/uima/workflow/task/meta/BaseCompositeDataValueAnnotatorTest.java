/*
 * Runs the composite data value annotator on a named view holding one result chunk that touches
 * the end of the document text, then reads that chunk's value back from the same view.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.types.ModelResultChunk;

import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BaseCompositeDataValueAnnotatorTest {

    /**
     * A chunk ending at the end of the text gets its covered text as value.
     */
    @Test
    public void fillsValueOfChunkEndingAtTextEnd() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        JCas view = jCas.createView("evalResult");
        view.setDocumentText("Total 10");
        // Offsets 6 to 8 cover 10, the last two characters of the eight-character text.
        new ModelResultChunk(view, 6, 8).addToIndexes();

        SimplePipeline.runPipeline(jCas, AnalysisEngineFactory.createEngineDescription(
                BaseCompositeDataValueAnnotator.getDescription("evalResult")));

        assertEquals("10", JCasUtil.selectSingle(view, ModelResultChunk.class).getValue());
    }
}
