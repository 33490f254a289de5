package com.dorsadex.nlp.uima.chunking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.cas.FSIterator;
import org.apache.uima.cas.Feature;
import org.apache.uima.cas.text.AnnotationFS;
import org.apache.uima.fit.util.CasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extends Chunking of subChunkClass tokens such that chunk that starts before/ends after subChunks are split across the
 * subChunks. May be applied to chunks that directly reference subChunks, and to chunks, referencing chunks,
 * referencing subChunks.
 *
 * @param <SUB_CHUNK_TYPE>
 *            type of units to take as inputs to classifier, e.g. word tokens
 * @param <CHUNK_TYPE>
 *            type of annotations expected to be output by classifier, e.g. named entities
 */
public class ExpandableBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation> extends
        ValidSequencesBiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE> {

    public ExpandableBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass) {
        super(subChunkClass, chunkClass);
    }

    public ExpandableBiesoChunking(Class<? extends SUB_CHUNK_TYPE> subChunkClass, Class<? extends CHUNK_TYPE> chunkClass, String outcomeFeature) {
        super(subChunkClass, chunkClass, outcomeFeature);
    }

    /**
     * Overlapping sub chunks are tagged, not just covered ones, so a chunk that starts or ends
     * inside a token still tags that token. A chunk overlapping nothing adds no entry. A sub chunk
     * shared by two chunks keeps the later chunk's tag.
     */
    protected Map<SUB_CHUNK_TYPE, String> getSubChunkToOutcomeMap(JCas jCas, List<SUB_CHUNK_TYPE> subChunks,
                                                                  List<CHUNK_TYPE> chunks) {
        String typeName;
        List<SUB_CHUNK_TYPE> covered;
        int count;
        Feature typeFeature = getFeature(jCas);

        Map<SUB_CHUNK_TYPE, String> subTypes = new HashMap<SUB_CHUNK_TYPE, String>();
        for (CHUNK_TYPE chunk : chunks) {
            typeName = getOutcomeSuffix(chunk, typeFeature);
            covered = selectOverlappingOthers((Class<SUB_CHUNK_TYPE>) subChunkClass, chunk);
            count = covered.size();
            if (count == 1) {
                subTypes.put(covered.get(0), "S" + typeName);
            } else {
                for (int i = 0; i < count; i++) {
                    if (i == 0) {
                        subTypes.put(covered.get(i), "B" + typeName);
                    } else if (i == count - 1) {
                        subTypes.put(covered.get(i), "E" + typeName);
                    } else {
                        subTypes.put(covered.get(i), "I" + typeName);
                    }
                }
            }
        }
        return subTypes;
    }

    /**
     * Returns annotations of the class that overlap the anchor, leaving out the anchor itself.
     * Example: for an anchor [10,20), [5,12) is kept, while [0,10) and [20,25) are not.
     */
    private static <T extends AnnotationFS> List<T> selectOverlappingOthers(final Class<T> annotationClass, final AnnotationFS anchor) {
        int start = anchor.getBegin();
        int end = anchor.getEnd();

        List<T> annotations = new ArrayList<T>();
        FSIterator<T> it = (FSIterator) anchor.getView().getAnnotationIndex(CasUtil.getType(anchor.getCAS(), annotationClass)).iterator();
        // moveTo lands on the first entry not before the anchor; when none exists, the scan starts
        // from the last entry instead.
        it.moveTo(anchor);
        if (!it.isValid()) {
            it.moveToLast();
            if (!it.isValid()) {
                return annotations;
            }
        }

        // Move backwards while there are still annotations that end after the start.
        boolean overlaps = false;
        // Using >= also passes over annotations ending exactly at start; the forward loop below
        // drops them again.
        while (it.isValid() && it.get().getEnd() >= start) {
            it.moveToPrevious();
            overlaps = true;
        }

        // If something was found, go forwards one until arrives at first overlapping point
        if (overlaps)
            it.moveToNext();

        // For zero-length annotations (where start=end), the above may not work that well.
        // Instead, it moves to the zero length annotation at start, if it exists, because it didn't have anything
        // to "move back from"
        if (!it.isValid())
            it.moveToFirst();

        // Keep moving forwards - current will be first overlapping annotation.
        while (it.isValid() && it.get().getEnd() <= start) {
            it.moveToNext();
        }

        T a;
        // While there are still annotations that begin before our anchor ends.
        while (it.isValid() && (a = it.get()).getBegin() < end) {
            // Move to the next annotation without querying it again.
            it.moveToNext();
            // Advancing before this check lets continue skip the anchor without stalling on it.
            // The anchor can appear here when it has the requested class.
            if (a.equals(anchor))
                continue;
            annotations.add(a);
        }
        return Collections.unmodifiableList(annotations);
    }
}
