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
                if (start > startMapEntry.getKey().lowerEndpoint()) {
                    // split in the beginning of ca - create two tokens with separating between start and ca
                    splitToken(jCas, tokenMap, startMapEntry, start);
                    split = true;
                } else {
                    // split in the end of ca, in this token or in a later one
                    Map.Entry<Range<Integer>, Token> endMapEntry = tokenMap.getEntry(end);
                    if (endMapEntry != null && endMapEntry.getKey().lowerEndpoint() < end) {
                        splitToken(jCas, tokenMap, endMapEntry, end);
                        split = true;
                    }
                }
            }
        }
        return split;
    }

    /**
     * Replaces the token of the entry by two tokens split at offset. The map is updated at once so
     * later candidates in the same pass see the new tokens.
     */
    private static void splitToken(final JCas jCas, RangeMap<Integer, Token> tokenMap,
                                   Map.Entry<Range<Integer>, Token> entry, int offset) {
        int tokenStart = entry.getKey().lowerEndpoint();
        int tokenEnd = entry.getKey().upperEndpoint();
        entry.getValue().removeFromIndexes(jCas);

        Token firstToken = new Token(jCas, tokenStart, offset);
        firstToken.addToIndexes();
        Token secondToken = new Token(jCas, offset, tokenEnd);
        secondToken.addToIndexes();

        tokenMap.remove(entry.getKey());
        tokenMap.put(Range.closedOpen(firstToken.getBegin(), firstToken.getEnd()), firstToken);
        tokenMap.put(Range.closedOpen(secondToken.getBegin(), secondToken.getEnd()), secondToken);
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
