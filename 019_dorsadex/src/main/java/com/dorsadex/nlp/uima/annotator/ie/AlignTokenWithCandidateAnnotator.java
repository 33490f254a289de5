package com.dorsadex.nlp.uima.annotator.ie;

import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;
import com.google.common.collect.TreeRangeMap;
import com.dorsadex.nlp.uima.types.CandidateAnnotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.token.type.Token;

/**
 * Splits tokens at candidate boundaries and then replaces the tokens covered by each candidate
 * with a single token spanning the candidate.
 */
public class AlignTokenWithCandidateAnnotator extends JCasAnnotator_ImplBase {
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription typeSysDesc = TypeSystemDescriptionFactory.createTypeSystemDescription(
                Token.class.getName(),
                CandidateAnnotation.class.getName()
        );
        return AnalysisEngineFactory.createEngineDescription(
                AlignTokenWithCandidateAnnotator.class,
                typeSysDesc
        );
    }

    /**
     * One pass over all candidates, returning true if any token was split. If the candidate starts
     * inside the token containing its begin offset, that token is split at the begin. Otherwise the
     * token containing the candidate's end offset is split at the end. A candidate whose begin
     * falls between tokens is skipped.
     */
    private static boolean splitTokensAroundCandidates(final JCas jCas) {
        Collection<Token> allTokens = JCasUtil.select(jCas, Token.class);
        RangeMap<Integer, Token> tokenMap = TreeRangeMap.create();
        for (Token token : allTokens) {
            // Half-open ranges let getEntry(offset) find the token containing that offset.
            tokenMap.put(Range.closedOpen(token.getBegin(), token.getEnd()), token);
        }

        boolean split = false;
        Collection<CandidateAnnotation> allCa = JCasUtil.select(jCas, CandidateAnnotation.class);
        for (CandidateAnnotation ca : allCa) {
            int start = ca.getBegin();
            int end = ca.getEnd();
            Map.Entry<Range<Integer>, Token> startMapEntry = tokenMap.getEntry(start);
            if (startMapEntry != null) {
                Range<Integer> tokenRange = startMapEntry.getKey();
                Token token = startMapEntry.getValue();

                int tokenStart = tokenRange.lowerEndpoint();
                int tokenEnd = tokenRange.upperEndpoint();

                if (start > tokenStart) {
                    // split in the beginning of ca - create two tokens with separating between start and ca
                    token.removeFromIndexes(jCas);

                    Token firstToken = new Token(jCas, tokenStart, start);
                    firstToken.addToIndexes();
                    Token secondToken = new Token(jCas, start, tokenEnd);
                    secondToken.addToIndexes();

                    // The map is updated at once so later candidates in the same pass see the new
                    // tokens.
                    tokenMap.remove(startMapEntry.getKey());
                    tokenMap.put(Range.closedOpen(firstToken.getBegin(), firstToken.getEnd()), firstToken);
                    tokenMap.put(Range.closedOpen(secondToken.getBegin(), secondToken.getEnd()), secondToken);
                    split = true;
                } else if (end > tokenStart && end < tokenEnd) {
                    // split in the end of ca
                    token.removeFromIndexes(jCas);

                    Token firstToken = new Token(jCas, tokenStart, end);
                    firstToken.addToIndexes();
                    Token secondToken = new Token(jCas, end, tokenEnd);
                    secondToken.addToIndexes();

                    tokenMap.remove(startMapEntry.getKey());
                    tokenMap.put(Range.closedOpen(firstToken.getBegin(), firstToken.getEnd()), firstToken);
                    tokenMap.put(Range.closedOpen(secondToken.getBegin(), secondToken.getEnd()), secondToken);
                    split = true;
                } else if (end > tokenEnd) {
                    // ca ends in a later token - split that token at the end of ca
                    Map.Entry<Range<Integer>, Token> endMapEntry = tokenMap.getEntry(end);
                    if (endMapEntry != null && endMapEntry.getKey().lowerEndpoint() < end) {
                        Token endToken = endMapEntry.getValue();
                        int endTokenStart = endMapEntry.getKey().lowerEndpoint();
                        int endTokenEnd = endMapEntry.getKey().upperEndpoint();
                        endToken.removeFromIndexes(jCas);

                        Token firstToken = new Token(jCas, endTokenStart, end);
                        firstToken.addToIndexes();
                        Token secondToken = new Token(jCas, end, endTokenEnd);
                        secondToken.addToIndexes();

                        tokenMap.remove(endMapEntry.getKey());
                        tokenMap.put(Range.closedOpen(firstToken.getBegin(), firstToken.getEnd()), firstToken);
                        tokenMap.put(Range.closedOpen(secondToken.getBegin(), secondToken.getEnd()), secondToken);
                        split = true;
                    }
                }
            }
        }
        return split;
    }

    private static void mergeTokensIntoCandidates(final JCas jCas) {
        // Copied so the loop does not walk a live index while tokens are removed and added.
        Collection<CandidateAnnotation> allCa = new ArrayList<>(JCasUtil.select(jCas, CandidateAnnotation.class));
        for (CandidateAnnotation ca : allCa) {
            // Only tokens lying wholly inside the candidate are removed. Tokens that only partly
            // overlap it remain.
            Collection<Token> covered = JCasUtil.selectCovered(jCas, Token.class, ca);
            for (Token token : covered) {
                token.removeFromIndexes(jCas);
            }
            // One token per candidate, even where no token was covered.
            Token newToken = new Token(jCas, ca.getBegin(), ca.getEnd());
            newToken.addToIndexes();
        }
    }

    @Override
    public void process(final JCas jCas) throws AnalysisEngineProcessException {
        boolean wasSplit = splitTokensAroundCandidates(jCas);
        // Repeat until a pass makes no split. Example: token [0,10) with candidate [3,7). Pass 1
        // gives [0,3) and [3,10). Pass 2 splits [3,10) into [3,7) and [7,10). Pass 3 changes
        // nothing.
        while (wasSplit) {
            wasSplit = splitTokensAroundCandidates(jCas);
        }
        mergeTokensIntoCandidates(jCas);
    }
}
