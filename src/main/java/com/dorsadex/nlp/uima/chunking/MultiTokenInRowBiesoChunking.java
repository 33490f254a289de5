/*
 * Fixes the boundary type to RowAnnotation, so equally labelled tokens are grouped into one chunk
 * only while they share the first covering row of the run's first token.
 */
package com.dorsadex.nlp.uima.chunking;

import com.dorsadex.nlp.uima.types.RowAnnotation;

import org.apache.uima.jcas.tcas.Annotation;

public class MultiTokenInRowBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends BaseMultiTokenBiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE, RowAnnotation> {
    public MultiTokenInRowBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        super(subChunkClass, chunkClass, RowAnnotation.class);
    }

    public MultiTokenInRowBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature, RowAnnotation.class);
    }
}
