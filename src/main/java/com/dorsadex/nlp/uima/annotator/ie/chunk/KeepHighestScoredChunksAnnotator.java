/*
 * Keeps, for each chunk type in the configured view, only the chunk with the highest score and
 * removes every other chunk of that type from the indexes. Chunks are grouped by type first, so
 * different types never compete with each other.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;
import org.cleartk.score.type.ScoredAnnotation;

public class KeepHighestScoredChunksAnnotator extends JCasAnnotator_ImplBase {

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
        return AnalysisEngineFactory.createEngineDescription(KeepHighestScoredChunksAnnotator.class, tsd,
                PARAM_CHUNKS_VIEW, chunksView);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        // The view is only looked up, not created.
        JCas chunksView = JCasUtil.getView(aJCas, this.chunksView, false);
        Collection<Chunk> chunks = JCasUtil.select(chunksView, Chunk.class);

        // groupingBy builds all its lists before any removal, so removing chunks from the indexes
        // afterwards doesn't disturb iteration. A null chunk type makes it throw
        // NullPointerException.
        Map<String, List<Chunk>> byTypeChunks = chunks.stream().collect(Collectors.groupingBy(Chunk::getChunkType));
        byTypeChunks.forEach((chunkType, typeChunks) -> {
            // Sorts each group by descending score and removes all but the first chunk. Example: a
            // type with scores 0.9, 0.4 and 0.7 keeps only the 0.9 chunk. The sort is stable, so
            // among equal top scores the chunk met first in the index stays.
            typeChunks.stream()
                    .sorted(Comparator.comparing(ScoredAnnotation::getScore).reversed())
                    .skip(1)
                    .forEach(TOP::removeFromIndexes);
        });
    }

}
