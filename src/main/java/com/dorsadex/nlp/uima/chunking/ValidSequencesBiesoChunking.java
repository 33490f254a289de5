/*
 * Runs ClearTK's BiesoChunking on outcomes cleaned by keepOnlyValidOutcomes, so only complete
 * B-to-E sequences and S outcomes reach chunk creation and all others become O.
 */
package com.dorsadex.nlp.uima.chunking;

import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.chunking.BiesoChunking;

/**
 * Basically just a wrapper class around original cleartk's BiesoChunking,
 * @see BiesoChunkingUtils#keepOnlyValidOutcomes(List)
 */
public class ValidSequencesBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends BiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE> {

    public ValidSequencesBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        super(subChunkClass, chunkClass);
    }

    public ValidSequencesBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature);
    }

    @Override
    public List<CHUNK_TYPE> createChunks(JCas tcas, List<SUB_CHUNK_TYPE> subChunks, List<String> outcomes) throws AnalysisEngineProcessException {
        // Example: [B-LOC, I-LOC, O] ends before any E outcome, so it becomes [O, O, O], while
        // [B-LOC, E-LOC] is kept as it is.
        return super.createChunks(tcas, subChunks, BiesoChunkingUtils.keepOnlyValidOutcomes(outcomes));
    }
}
