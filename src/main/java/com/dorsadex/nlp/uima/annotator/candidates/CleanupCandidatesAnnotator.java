/*
 * Removes overlapping CandidateAnnotations and keeps, among candidates that share a start, the
 * longest. It sorts all candidates by position and then sweeps once, removing any candidate that
 * begins before the furthest end seen so far.
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class CleanupCandidatesAnnotator extends JCasAnnotator_ImplBase {

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        TypeSystemDescription tsDesc = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{
                        CandidateAnnotation.class.getName()
                }
        );

        return AnalysisEngineFactory.createEngineDescription(CleanupCandidatesAnnotator.class, tsDesc);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // The selection is copied into a list, so that removing candidates from the indexes during
        // the sweep does not change the collection being iterated.
        List<CandidateAnnotation> candidates = new ArrayList<>(
                JCasUtil.select(jCas, CandidateAnnotation.class));

        // Orders candidates by begin ascending and, on equal begin, by end descending, so the
        // longest span at each start comes first and survives. Identical spans compare as equal.
        Collections.sort(candidates, new Comparator<CandidateAnnotation>() {
            @Override
            public int compare(CandidateAnnotation o1, CandidateAnnotation o2) {
                if (o1.getBegin() < o2.getBegin())
                    return -1;
                else if (o1.getBegin() > o2.getBegin())
                    return 1;
                else if (o1.getEnd() > o2.getEnd())
                    return -1;
                else if (o1.getEnd() < o2.getEnd())
                    return 1;

                return 0;
            }
        });

        // The furthest end of every candidate visited so far, whether kept or removed.
        int end = 0;

        for(CandidateAnnotation candidate: candidates) {
            // Example with spans A[0,10), B[0,5), C[8,12) and D[10,15). A is kept and end becomes
            // 10. B and C begin before 10 and are removed, and C raises end to 12. D then begins
            // before 12, so it is removed too.
            if (candidate.getBegin() < end) {
                candidate.removeFromIndexes();
            }

            // end grows even from removed candidates, as the D case above shows.
            if (candidate.getEnd() > end) {
                end = candidate.getEnd();
            }
        }
    }
}
