/*
 * Checks that AlignTokenWithCandidateAnnotator reshapes tokens around a candidate that ends in the
 * middle of a token, so that no token crosses the candidate's edge.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;

import java.util.stream.Collectors;

import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.pipeline.SimplePipeline;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.token.type.Token;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class AlignTokenWithCandidateAnnotatorTest {

    @Test
    public void candidateEndingInsideLaterTokenLeavesNoOverlappingTokens() throws Exception {
        JCas jCas = JCasFactory.createJCas();
        jCas.setDocumentText("Invoice INV-42");
        new Token(jCas, 0, 7).addToIndexes();
        new Token(jCas, 8, 14).addToIndexes();
        // The candidate covers 0 to 11, that is "Invoice INV", and ends three characters into the
        // token 8 to 14. The expected tokens are "Invoice INV" at 0 to 11 and "-42" at 11 to 14.
        new CandidateAnnotation(jCas, 0, 11).addToIndexes();

        SimplePipeline.runPipeline(jCas, AnalysisEngineFactory.createEngineDescription(AlignTokenWithCandidateAnnotator.class));

        assertEquals("[Invoice INV, -42]", JCasUtil.select(jCas, Token.class).stream()
                .map(Token::getCoveredText).collect(Collectors.toList()).toString());
    }
}
