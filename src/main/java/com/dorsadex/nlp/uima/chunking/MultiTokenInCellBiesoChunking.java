/*
 * Fixes the boundary type to CellAnnotation, so equally labelled tokens are grouped into one chunk
 * only while they share the first covering cell of the run's first token.
 */
package com.dorsadex.nlp.uima.chunking;

import com.dorsadex.nlp.uima.types.CellAnnotation;

import org.apache.uima.jcas.tcas.Annotation;

public class MultiTokenInCellBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends BaseMultiTokenBiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE, CellAnnotation> {
    public MultiTokenInCellBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        super(subChunkClass, chunkClass, CellAnnotation.class);
    }

    public MultiTokenInCellBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature, CellAnnotation.class);
    }
}
