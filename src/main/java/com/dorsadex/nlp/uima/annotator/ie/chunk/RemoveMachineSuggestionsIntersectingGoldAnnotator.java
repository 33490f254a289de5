/*
 * Removes every Chunk whose span overlaps the inside of any ExtractionTagAnnotation span. Tag
 * spans are first merged into one range set, and each chunk is then tested against it.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import static org.apache.uima.fit.factory.AnalysisEngineFactory.createEngineDescription;
import static org.apache.uima.fit.factory.TypeSystemDescriptionFactory.createTypeSystemDescription;
import static org.apache.uima.fit.util.JCasUtil.select;

import com.google.common.collect.Range;
import com.google.common.collect.RangeSet;
import com.google.common.collect.TreeRangeSet;
import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;

public class RemoveMachineSuggestionsIntersectingGoldAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Returns a description of this engine
     *
     * @throws ResourceInitializationException
     */
    public static AnalysisEngineDescription getDescription()
            throws ResourceInitializationException {
        // Only TagAnnotation is named for the type system given to the engine.
        TypeSystemDescription typeSystemDescription =
                createTypeSystemDescription(TagAnnotation.class.getName());
        return createEngineDescription(RemoveMachineSuggestionsIntersectingGoldAnnotator.class, typeSystemDescription);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        // TreeRangeSet merges connected ranges. Because the ranges are closed, touching tags such
        // as [0,5] and [5,9] merge into [0,9].
        final TreeRangeSet<Integer> rangeSet = TreeRangeSet.create();
        select(cas, ExtractionTagAnnotation.class).forEach(annotation -> {
            rangeSet.add(Range.closed(annotation.getBegin(), annotation.getEnd()));
        });
        select(cas, Chunk.class).stream()
                .filter(a -> {
                    // The chunk interval is open, so a tag that only touches a chunk's edge does
                    // not count. With tag [10,20], chunk [20,25] stays and chunk [15,25] is
                    // removed. Range.open rejects begin equal to end, so each chunk must have a
                    // non-empty span.
                    RangeSet<Integer> rs = rangeSet.subRangeSet(Range.open(a.getBegin(), a.getEnd()));
                    return !rs.isEmpty();
                })
                .forEach(TOP::removeFromIndexes);
    }

}
