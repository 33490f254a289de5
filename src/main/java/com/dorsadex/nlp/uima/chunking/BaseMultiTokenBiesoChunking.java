/*
 * Re-encodes predicted BIESO outcomes so that each run of equally labelled sub-chunks is cut where
 * their first covering boundary annotation changes, then passes the result to ClearTK's
 * BiesoChunking. For each position, calculateChunkSize measures the run using a cached
 * sub-chunk-to-boundary index. Runs longer than one are rebuilt by buildChunkOutcomes and skipped
 * over, while single positions keep their outcome.
 */
package com.dorsadex.nlp.uima.chunking;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.chunking.BiesoChunking;

/**
 * This base class forbids creating multi token annotations if they don't completely fit boundary.
 */
public abstract class BaseMultiTokenBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation, BOUNDARY_TYPE extends Annotation> extends BiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE> {

    /**
     * Type whose first covering instance must match across every sub-chunk of a re-encoded run.
     */
    private final Class<BOUNDARY_TYPE> boundaryTypeClass;

    public BaseMultiTokenBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, Class<BOUNDARY_TYPE> boundaryTypeClass) {
        super(subChunkClass, chunkClass);
        this.boundaryTypeClass = boundaryTypeClass;
    }

    public BaseMultiTokenBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature, Class<BOUNDARY_TYPE> boundaryTypeClass) {
        super(subChunkClass, chunkClass, outcomeFeature);
        this.boundaryTypeClass = boundaryTypeClass;
    }

    @Override
    public List<CHUNK_TYPE> createChunks(JCas tcas, List<SUB_CHUNK_TYPE> subChunks,
                                         List<String> outcomes) throws AnalysisEngineProcessException {
        List<String> validOutcomes = new ArrayList<>(outcomes.size());
        // Each pass adds chunkSize outcomes and advances by chunkSize, so validOutcomes ends up
        // the same length as subChunks.
        for (int i = 0; i < subChunks.size(); i++) {
            ChunkOutcome chunkOutcome = new ChunkOutcome(outcomes.get(i));
            int chunkSize = calculateChunkSize(subChunks, i, outcomes, tcas);

            // A run of one keeps its original prefix, so a lone B-PER or I-PER passes through
            // unchanged.
            if (isSingleToken(chunkSize))
                validOutcomes.add(outcomes.get(i));
            else {
                // Example: for [B-PER, I-PER, E-PER] with the third token in another row, i=0
                // gives size 2 and adds [B-PER, E-PER]; i then reaches 2, where E-PER is kept.
                validOutcomes.addAll(buildChunkOutcomes(chunkSize, chunkOutcome.label));
                i += chunkSize - 1;
            }
        }

        return super.createChunks(tcas, subChunks, validOutcomes);
    }

    private static boolean isSingleToken(int size) {
        return size == 1;
    }

    /**
     * For size 3 and label PER this gives [B-PER, I-PER, E-PER]; it is never called with size 1,
     * so no S outcome is built.
     */
    private static List<String> buildChunkOutcomes(int chunkSize, String label) {
        final List<String> chunkOutcomes = new ArrayList<>(chunkSize);
        for (int i = 0; i < chunkSize; i++) {
            if (i == 0) {
                chunkOutcomes.add("B-" + label);
            } else if (i == chunkSize - 1) {
                chunkOutcomes.add("E-" + label);
            } else {
                chunkOutcomes.add("I-" + label);
            }
        }
        return chunkOutcomes;
    }

    protected int calculateChunkSize(List<SUB_CHUNK_TYPE> subChunks, int i, List<String> outcomes, JCas tcas) {
        ChunkOutcome chunkOutcome = new ChunkOutcome(outcomes.get(i));

        // O outcomes are never grouped, so the boundary lookup is skipped.
        if (chunkOutcome.prefix == 'O')
            return 1;

        Map<SUB_CHUNK_TYPE, Collection<BOUNDARY_TYPE>> tokensByBoundary = SingleCoveringAnnotationCache.getCache().getIndexCovering(tcas, (Class<SUB_CHUNK_TYPE>) this.subChunkClass, this.boundaryTypeClass);

        int chunkSize = 1;

        SUB_CHUNK_TYPE curr = subChunks.get(i);
        // When no boundary covers the first sub-chunk this is null, and the check below then stops
        // the run at size 1.
        BOUNDARY_TYPE firstTokenBoundary = getFirstCovering(curr, tokensByBoundary);
        for (int j = i + 1; j < subChunks.size(); j++) {

            // another label found
            ChunkOutcome nextChunkOutcome = new ChunkOutcome(outcomes.get(j));
            // Only labels are compared, so S-PER followed by S-PER in one boundary still merges
            // into a run.
            if (!chunkOutcome.label.equals(nextChunkOutcome.label))
                break;

            SUB_CHUNK_TYPE next = subChunks.get(j);
            BOUNDARY_TYPE nextTokenParentRow = getFirstCovering(next, tokensByBoundary);

            if (nextTokenParentRow == null || !nextTokenParentRow.equals(firstTokenBoundary))
                break;

            chunkSize++;
        }

        return chunkSize;
    }

    private static <SUB_CHUNK_TYPE extends Annotation, BOUNDARY_TYPE extends Annotation> BOUNDARY_TYPE getFirstCovering(SUB_CHUNK_TYPE annotation, Map<SUB_CHUNK_TYPE, Collection<BOUNDARY_TYPE>> tokenRowMap) {
        // An empty covering collection yields null.
        return Iterables.getFirst(tokenRowMap.get(annotation), null);
    }
}
