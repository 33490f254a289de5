/*
 * Removes each chunk that shares a Position with a higher-scoring chunk, so every distinct
 * Position keeps one chunk in the configured view. Chunk type plays no part here, so chunks of
 * different types at an equal Position compete with each other.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import com.dorsadex.vds.nlp.Position;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;

public class KeepHighestScoredChunksForSamePositionAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Parameter name for the View to be processed by the annotator.
     */
    public static final String PARAM_CHUNKS_VIEW = "chunksView";

    @ConfigurationParameter(name = PARAM_CHUNKS_VIEW)
    private String chunksView;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription(CAS.NAME_DEFAULT_SOFA);
    }

    public static AnalysisEngineDescription getDescription(String chunksView) throws ResourceInitializationException {
        final TypeSystemDescription tsd = TypeSystemDescriptionFactory.createTypeSystemDescription(
                Chunk.class.getName()
        );
        return AnalysisEngineFactory.createEngineDescription(KeepHighestScoredChunksForSamePositionAnnotator.class, tsd,
                PARAM_CHUNKS_VIEW, chunksView);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        JCas chunksView = JCasUtil.getView(aJCas, this.chunksView, false);
        // Maps each Position to the best chunk seen so far, keeping first-seen order.
        Map<Position, Chunk> maxChunkForPos = new LinkedHashMap<>();
        // The selection is copied into a list first because chunks are removed from the indexes
        // during the loop.
        new ArrayList<>(JCasUtil.select(chunksView, Chunk.class))
                .forEach(chunk -> {
                    Position pos = Position.of(chunk);
                    if (maxChunkForPos.containsKey(pos)) {
                        Chunk savedChunk = maxChunkForPos.get(pos);
                        // The comparison is strict, so on equal scores the chunk seen first stays
                        // and the later one is removed. Example: scores 0.5, 0.8 and 0.8 at one
                        // Position first remove the 0.5 chunk and then the second 0.8 chunk.
                        if (savedChunk.getScore() < chunk.getScore()) {
                            savedChunk.removeFromIndexes();
                            maxChunkForPos.put(pos, chunk);
                        } else {
                            chunk.removeFromIndexes();
                        }
                    } else {
                        maxChunkForPos.put(pos, chunk);
                    }
                });
    }

}
