/*
 * Keeps only the highest-scoring chunk of each type within each table row of the configured view
 * and removes the rest from the indexes. Each chunk is looked up among the tables and rows that
 * cover it. The first covering table and first covering row supply a table number and a row
 * number, which together with the chunk type form the grouping key. Chunks that lack a covering
 * table or a covering row are keyed by the chunk itself instead.
 */
package com.dorsadex.nlp.uima.annotator.ie.chunk;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.nlp.uima.types.TableAnnotation;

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
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;
import org.cleartk.ne.type.Chunk;
import org.cleartk.score.type.ScoredAnnotation;

public class KeepHighestScoredChunksInTableRowAnnotator extends JCasAnnotator_ImplBase {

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
                Chunk.class.getName(),
                "com.dorsadex.nlp.uima.types.TableAnnotations"
        );
        return AnalysisEngineFactory.createEngineDescription(KeepHighestScoredChunksInTableRowAnnotator.class, tsd,
                PARAM_CHUNKS_VIEW, chunksView);
    }

    @Override
    public void process(JCas aJCas) throws AnalysisEngineProcessException {
        JCas chunksView = JCasUtil.getView(aJCas, this.chunksView, false);

        // Both covering indexes are built once, before any removal, and map each chunk to the
        // annotations whose span covers it.
        Map<Chunk, Collection<TableAnnotation>> tableByChunk = JCasUtil
                .indexCovering(chunksView, Chunk.class, TableAnnotation.class);
        Map<Chunk, Collection<RowAnnotation>> rowByChunk = JCasUtil
                .indexCovering(chunksView, Chunk.class, RowAnnotation.class);

        Collection<Chunk> chunks = JCasUtil.select(chunksView, Chunk.class);
        // Key example: two chunks of type T in table 2, row 5 share the key ["2", 5, T] and
        // compete, while a chunk of type T in row 6 forms a separate group.
        Map<Object, List<Chunk>> byRowChunks = chunks.stream().collect(Collectors.groupingBy(chunk -> {
            String tableNumber = findTableNumber(chunk, tableByChunk);
            Integer rowNumber = getRowNumber(chunk, rowByChunk);
            // A chunk with no covering table or no covering row becomes its own key, which never
            // equals a list key, so table-row chunks never compete with it.
            if (tableNumber == null || rowNumber == null) {
                return chunk;
            } else {
                return ImmutableList.of(tableNumber, rowNumber, chunk.getChunkType());
            }
        }));

        byRowChunks.values().forEach(rowChunks -> {
            // The top score stays and the rest are removed, and because the sort is stable, ties
            // keep the first chunk in index order.
            rowChunks.stream()
                    .sorted(Comparator.comparing(ScoredAnnotation::getScore).reversed())
                    .skip(1)
                    .forEach(TOP::removeFromIndexes);
        });
    }

    /**
     * Returns the number of the first covering table as a string, or null when no table covers the
     * annotation.
     */
    private static <T extends Annotation> String findTableNumber(T annot, Map<T, Collection<TableAnnotation>> tableByChunk) {
        String tableNumber = null;
        TableAnnotation table = Iterables.getFirst(tableByChunk.get(annot), null);
        if (table != null) {
            tableNumber = String.valueOf(table.getTableNumber());
        }
        return tableNumber;
    }

    /**
     * Returns the number of the first covering row, or null when no row covers the annotation. The
     * method is protected, so a subclass can override it.
     */
    protected <T extends Annotation> Integer getRowNumber(T annot, Map<T, Collection<RowAnnotation>> rowByChunk) {
        RowAnnotation row = Iterables.getFirst(rowByChunk.get(annot), null);
        if (row != null) {
            return row.getRowNumber();
        }
        return null;
    }

    private static <T extends Annotation, E extends Annotation>
    E findFirstCovering(T annot, Map<T, Collection<E>> annotByH1Tag) {
        return Iterables.getFirst(annotByH1Tag.get(annot), null);
    }
}
