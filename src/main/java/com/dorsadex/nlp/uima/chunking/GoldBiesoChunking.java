/*
 * Turns gold Chunk annotations into per-token training outcomes: each Token covered by a chunk
 * gets a B, I, E or S prefix followed by "-" and the chunk's type.
 */
package com.dorsadex.nlp.uima.chunking;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.ml.chunking.BiesoChunking;
import org.cleartk.ne.type.Chunk;
import org.cleartk.token.type.Token;

/**
 * Chunking that uses gold standard Chunk annotations as source for chunk extraction
 */
public class GoldBiesoChunking extends BiesoChunking<Token, Chunk> {

    public GoldBiesoChunking() {
        super(Token.class, Chunk.class);
    }

    protected Map<Token, String> getSubChunkToOutcomeMap(JCas jCas, List<Token> subChunks, List<Chunk> chunks) {
        String typeSuffix;
        List<Token> covered;
        int count;
        Map<Token, String> subTypes = new HashMap<Token, String>();
        for (Chunk chunk : chunks) {
            // For a chunk of type NP, the outcomes look like B-NP or S-NP.
            typeSuffix = "-" + chunk.getChunkType();

            covered = JCasUtil.selectCovered(jCas, (Class<Token>) subChunkClass, chunk);
            count = covered.size();
            // A chunk covering no tokens adds nothing, because the loop below does not run when
            // count is 0.
            if (count == 1) {
                subTypes.put(covered.get(0), "S" + typeSuffix);
            } else {
                // A token shared by several chunks keeps the outcome from the chunk processed
                // last, because put replaces earlier entries.
                for (int i = 0; i < count; i++) {
                    if (i == 0) {
                        subTypes.put(covered.get(i), "B" + typeSuffix);
                    } else if (i == count - 1) {
                        subTypes.put(covered.get(i), "E" + typeSuffix);
                    } else {
                        subTypes.put(covered.get(i), "I" + typeSuffix);
                    }
                }
            }
        }
        return subTypes;
    }
}
