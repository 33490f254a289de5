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
 * BIESO tagging in which a label's sub-chunks are every sub-chunk whose span overlaps the label's
 * span, found through the annotation index.
 */
public class ExpandableBiesoChunking<SUB_CHUNK_TYPE extends Annotation, CHUNK_TYPE extends Annotation>
		extends ValidSequencesBiesoChunking<SUB_CHUNK_TYPE, CHUNK_TYPE> {
	public ExpandableBiesoChunking(final Class<? extends SUB_CHUNK_TYPE> subChunkType,
	                               final Class<? extends CHUNK_TYPE> chunkType) {
		super(subChunkType, chunkType);
	}

	public ExpandableBiesoChunking(final Class<? extends SUB_CHUNK_TYPE> subChunkType,
	                               final Class<? extends CHUNK_TYPE> chunkType,
	                               final String featureName) {
		super(subChunkType, chunkType, featureName);
	}

	@Override
	protected Map<SUB_CHUNK_TYPE, String> getSubChunkToOutcomeMap(JCas aCas, List<SUB_CHUNK_TYPE> actualSubChunks,
	                                                              List<CHUNK_TYPE> actualLabels) {
		Feature feature = getFeature(aCas);
		Map<SUB_CHUNK_TYPE, String> subChunkToOutComeMap = new HashMap<>();

		actualLabels.forEach(label -> {
			String categoryValue = getOutcomeSuffix(label, feature);
			// Partial overlaps count, so a sub-chunk sticking out past either edge of the label is
			// tagged too.
			List<? extends SUB_CHUNK_TYPE> compoundSubChunks = getOverlappingAnnotations(subChunkClass, label);
			int compoundSubChunksCount = compoundSubChunks.size();
			// One sub-chunk gets S. Three get B, I, E and two get B, E. Zero sub-chunks take the
			// else branch, where the loop adds nothing.
			if (compoundSubChunksCount == 1) {
				subChunkToOutComeMap.put(compoundSubChunks.get(0), "S" + categoryValue);
			} else {
				for (int index = 0; index < compoundSubChunksCount; index++) {
					SUB_CHUNK_TYPE compoundSubChunk = compoundSubChunks.get(index);
					String prefix = null;
					if (index == 0) {
						prefix = "B";
					} else if (index == compoundSubChunksCount - 1) {
						prefix = "E";
					} else {
						prefix = "I";
					}
					// A sub-chunk overlapped by two labels keeps the outcome of whichever label is
					// processed last, since put overwrites.
					subChunkToOutComeMap.put(compoundSubChunk, prefix + categoryValue);
				}
			}
		});
		return subChunkToOutComeMap;
	}

	/**
	 * Returns list of AnnotationFS of the given type overlapping the annotation, excluding the annotation itself.
	 */
	private static <T extends AnnotationFS> List<T> getOverlappingAnnotations(Class<T> type, AnnotationFS annotation) {
		int desiredStart = annotation.getBegin();
		int desiredEnd = annotation.getEnd();
		List<T> result = new ArrayList<>();
		// Get an iterator over the annotation index
		FSIterator<AnnotationFS> it = annotation.getView()
				.getAnnotationIndex(CasUtil.getType(annotation.getCAS(), type)).iterator();
		// Position the iterator at the desired annotation
		it.moveTo(annotation);
		// If we couldn't position the iterator, fall back to the last annotation;
		// if the index is empty, just return.
		if (!it.isValid()) {
			it.moveToLast();
			if (!it.isValid()) {
				return result;
			}
		}
		// Move back until we cross the start point
		boolean moved = false;
		// Steps back past every annotation that ends at or after the start, then one step forward,
		// so the scan can begin at the earliest candidate.
		while (it.isValid() && it.get().getEnd() >= desiredStart) {
			it.moveToPrevious();
			moved = true;
		}
		if (moved) {
			it.moveToNext();
		}
		// If we exited the loop by becoming invalid, then the first annotation is the first
		// in the index, so make sure we're pointing at that.
		if (!it.isValid()) {
			it.moveToFirst();
		}

		// iterate till the first overlapping annotation
		while (it.isValid() && it.get().getEnd() <= desiredStart) {
			it.moveToNext();
		}
		while (it.isValid()) {
			T cur = (T) it.get();
			// The index is ordered by begin, so the first annotation beginning at or after
			// desiredEnd ends the scan.
			if (cur.getBegin() < desiredEnd) {
				it.moveToNext();
				// The annotation itself can only appear here when its type matches the requested
				// type.
				if (!cur.equals(annotation)) {
					result.add(cur);
				}
			} else {
				break;
			}
		}
		return Collections.unmodifiableList(result);
	}
}
