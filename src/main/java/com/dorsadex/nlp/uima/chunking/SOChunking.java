package com.dorsadex.nlp.uima.chunking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.Feature;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.chunking.Chunking_ImplBase;

/**
 * Chunking wherein {@link #isEndOfChunk(char, String, char, String)} is always true.
 * Type labels still apply to {@link #getSubChunkToOutcomeMap(JCas, List, List)}, so this one simply puts an S-type of
 * label on whatever tokens are passed in the chunks.
 */
public class SOChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends Chunking_ImplBase<SUB_CHUNK_TYPE, CHUNK_TYPE> {

    public SOChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        this(subChunkClass, chunkClass, null);
    }

    public SOChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature);
    }

    /**
     * Every fully covered sub chunk gets an S outcome, and isEndOfChunk ends every chunk after one
     * sub chunk. A three-token chunk therefore yields three one-token chunks.
     */
    protected Map<SUB_CHUNK_TYPE, String> getSubChunkToOutcomeMap(JCas jCas, List<SUB_CHUNK_TYPE> subChunks, List<CHUNK_TYPE> chunks) {
        String typeName;
        Feature typeFeature = getFeature(jCas);
        Map<SUB_CHUNK_TYPE, String> subTypes = new HashMap<SUB_CHUNK_TYPE, String>();
        for (CHUNK_TYPE chunk : chunks) {
            typeName = getOutcomeSuffix(chunk, typeFeature);
            // A sub chunk covered by two chunks keeps the later chunk's tag.
            for (SUB_CHUNK_TYPE subChunk : JCasUtil.selectCovered(subChunkClass, chunk)) {
                subTypes.put(subChunk, "S" + typeName);
            }
        }
        return subTypes;
    }

    /**
     * Always true.
     */
    @Override
    protected boolean isEndOfChunk(char prevChunkLabel, String prevLabel, char nextChunkLabel, String nextLabel) {
        return true;
    }
}
