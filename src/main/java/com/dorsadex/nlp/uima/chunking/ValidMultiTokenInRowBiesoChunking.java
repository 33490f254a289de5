/*
 * Row-bounded chunking that cleans the outcomes with keepOnlyValidOutcomes before the row
 * re-encoding.
 */
package com.dorsadex.nlp.uima.chunking;

import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

public class ValidMultiTokenInRowBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends MultiTokenInRowBiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE> {
    public ValidMultiTokenInRowBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        super(subChunkClass, chunkClass);
    }

    public ValidMultiTokenInRowBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature);
    }

    @Override
    public List<CHUNK_TYPE> createChunks(JCas tcas, List<SUB_CHUNK_TYPE> subChunks, List<String> outcomes) throws AnalysisEngineProcessException {
        // Cleanup runs first: [I-PER, E-PER] in one row becomes [O, O] here, whereas the row
        // re-encoding alone would turn it into [B-PER, E-PER].
        return super.createChunks(tcas, subChunks, BiesoChunkingUtils.keepOnlyValidOutcomes(outcomes));
    }
}
