/*
 * Converts between chunks and BIESO outcome strings, one per sub-chunk, in both directions.
 * createOutcomes finds the sub-chunks each chunk spans, widening the set to sub-chunks that only
 * partly overlap it. It labels them B, I, E or S plus "-type", and gives O to the rest.
 * createChunks reads such a sequence and groups each run into one chunk, running from the begin of
 * its first sub-chunk to the end of its last. It instantiates chunkClass by reflection through a
 * constructor taking AutoMLDocument and Chunk.Descriptor.
 */
package com.dorsadex.nlp.automl.chunking;

import com.google.common.collect.ComparisonChain;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.chunking.BiesoChunkingUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

public class AutoMLExpandableBiesoChunking<S extends Element, C extends Chunk>
        implements AutoMLChunking<String, S, C>
{
    private Class<? extends C> chunkClass;
    private Class<? extends S> subChunkClass;

    public AutoMLExpandableBiesoChunking(Class<? extends S> subChunkClass, Class<? extends C> chunkClass)
    {
        this.subChunkClass = subChunkClass;
        this.chunkClass = chunkClass;
    }

    public List<String> createOutcomes(Document document, List<S> subChunks, List<C> chunks)
    {
        // Sub-chunks are looked up by equals and hashCode, so the elements in subChunks must equal
        // the ones found in the document.
        Map subChunkToOutcomeMap = getSubChunkToOutcomeMap(document, chunks);

        return (List)subChunks.stream()
                .map(subChunk -> {
                    String result;
                    // A sub-chunk that lies in no chunk gets O.
                    if ((result = (String) subChunkToOutcomeMap.get(subChunk)) == null) {
                        result = "O";
                    }
                    return result;
                })
                .collect(Collectors.toList());
    }

    /**
     * A PER chunk spanning three sub-chunks labels them B-PER, I-PER and E-PER; one spanning a
     * single sub-chunk gives S-PER. When chunks share a sub-chunk, the later chunk's label
     * replaces the earlier one.
     */
    protected Map<S, String> getSubChunkToOutcomeMap(Document document, List<C> chunks) {
        Map subChunkToOutcomeMap = new HashMap();
        for (Chunk chunk : chunks) {
            String chunkTypeSuffix = chunkSuffix(chunk);
            List subChunks;
            int count;
            if ((count = (subChunks = findSubChunks(document, this.subChunkClass, chunk)).size()) == 1) {
                subChunkToOutcomeMap.put(subChunks.get(0), "S" + chunkTypeSuffix);
            } else {
                for (int i = 0; i < count; i++) {
                    Element subChunk = (Element) subChunks.get(i);
                    String subChunkPrefix;
                    if (i == 0) {
                        subChunkPrefix = "B";
                    } else {
                        if (i == count - 1) {
                            subChunkPrefix = "E";
                        }
                        else
                            subChunkPrefix = "I";
                    }
                    subChunkToOutcomeMap.put(subChunk, subChunkPrefix + chunkTypeSuffix);
                }
            }
        }
        return subChunkToOutcomeMap;
    }

    private static String chunkSuffix(Chunk chunk)
    {
        // A chunk with no type gives bare prefixes such as B; when createChunks reads these back,
        // they yield an empty type, not null.
        return chunk.getChunkType() == null ? "" : new StringBuilder().append("-").append(chunk.getChunkType()).toString();
    }

    /**
     * Collects the sub-chunks overlapping the chunk, in document order. It starts from the ones
     * the document reports as covered; if there are none, it uses the nearest overlapping
     * sub-chunk on each side. It then grows the list outward while the neighbouring sub-chunk
     * still overlaps the chunk.
     */
    private <T extends Element> List<T> findSubChunks(Document document, Class<T> subChunkClass, Element chunk) {
        List covered = document.findCovered(subChunkClass, chunk);
        Deque subChunks = new LinkedList(covered);
        if (covered.isEmpty())
        {
            Optional overlapBefore = findOverlapBefore(document, chunk, subChunkClass);
            Optional overlapAfter = findOverlapAfter(document, chunk, subChunkClass);
            if (overlapBefore.isPresent()) {
                subChunks.addFirst(overlapBefore.get());
            }
            if (overlapAfter.isPresent())
                subChunks.addLast(overlapAfter.get());
        }
        // With no overlapping sub-chunk at all, the chunk contributes no outcomes.
        if (subChunks.isEmpty()) {
            return Collections.emptyList();
        }
        List matches;
        while (!(matches = document.findPrevious(subChunkClass, (Element)subChunks.getFirst(), 1)).isEmpty())
        {
            // A previous sub-chunk that ends at or before the chunk's begin no longer overlaps.
            // Against begin 5, an end of 4 stops the walk, while an end of 7 would be added.
            if (((Element)matches.get(0)).getEnd() <= chunk.getBegin())
                break;
            subChunks.addFirst(matches.get(0));
        }

        while (!(matches = document.findNext(subChunkClass, (Element)subChunks.getLast(), 1)).isEmpty())
        {
            // The symmetric stop: a next sub-chunk beginning at or after the chunk's end lies
            // outside it.
            if (((Element)matches.get(0)).getBegin() >= chunk.getEnd())
                break;
            subChunks.addLast(matches.get(0));
        }

        return new ArrayList(subChunks);
    }

    public List<C> createChunks(Document document, List<S> subChunks, List<String> outcomes)
    {
        // The count after filtering must match the sub-chunks one for one.
        List<String> noEmptyOutcomes = BiesoChunkingUtils.keepOnlyValidOutcomes(outcomes);

        int chunkSize = subChunks.size();
        int outcomeSize = noEmptyOutcomes.size();
        // A mismatch throws IllegalArgumentException instead of pairing outcomes with the wrong
        // sub-chunks.
        if (chunkSize != outcomeSize) {
            throw new IllegalArgumentException(String.format("expected the same number of sub-chunks (%d) as outcome s(%d)", new Object[] { Integer.valueOf(chunkSize), Integer.valueOf(outcomeSize) }));
        }

        List chunkOutcomes = (List)noEmptyOutcomes.stream()
                .map(ChunkOutcome::new)
                .collect(Collectors.toList());
        // trailing sentinel so the last real outcome always has a successor
        chunkOutcomes.add(new ChunkOutcome("O"));

        List chunks = new ArrayList();
        // Runs only to outcomeSize, so the sentinel appended above is read only as a successor.
        for (int i = 0; i < outcomeSize; i++) {
            ChunkOutcome outcome = (ChunkOutcome)chunkOutcomes.get(i);
            if (outcome.tag == 'O')
            {
                continue;
            }int j = findChunkEnd(i, chunkOutcomes);
            // Outcomes B-PER I-PER E-PER at i 0 give j 2. The chunk then spans from the begin of
            // sub-chunk 0 to the end of sub-chunk 2 and takes type PER from the first outcome.
            int chunkBegin = ((Element)subChunks.get(i)).getBegin();
            int chunkEnd = ((Element)subChunks.get(j)).getEnd();

            Chunk chunk = createChunk(document, descriptorFor(chunkBegin, chunkEnd, outcome));
            chunks.add(chunk);
            // Skips the sub-chunks just consumed; the loop increment then moves past j.
            i = j;
        }
        return chunks;
    }

    private static <T extends Element> Optional<T> findOverlapAfter(Document document, Element chunk, Class<T> subChunkClass)
    {
        // Sub-chunks straddling the chunk's end; the earliest-beginning one wins, and among equal
        // begins the longest. Scans every sub-chunk of the class in the document.
        return document.findAll(subChunkClass).stream()
                .filter(t -> (t.getBegin() < chunk.getEnd()) && (t.getEnd() > chunk.getEnd()))
                .sorted((a, b) -> ComparisonChain.start().compare(a.getBegin(), b.getBegin())
                        .compare(b.getEnd(), a.getEnd())
                        .result())
                .findFirst();
    }

    private static <T extends Element> Optional<T> findOverlapBefore(Document document, Element chunk, Class<T> subChunkClass)
    {
        // Sub-chunks ending inside the chunk, including ones that begin before it; the one with
        // the latest end wins.
        return document.findAll(subChunkClass).stream()
                .filter(t -> (t.getEnd() > chunk.getBegin()) && (t.getEnd() <= chunk.getEnd()))
                .sorted(Comparator.comparingInt(Element::getEnd).reversed())
                .findFirst();
    }

    /**
     * Walks forward from chunkBegin while the next outcome continues the chunk, and returns the
     * index of the last one. The bound keeps next in range, and the O sentinel at the end
     * guarantees a stop. B-PER I-PER I-LOC stops at index 1 because the type changes.
     */
    private int findChunkEnd(int chunkBegin, List<ChunkOutcome> outcomes)
    {
        int chunkEnd = chunkBegin;
        boolean chunkDone = false;
        while ((!chunkDone) && (chunkEnd < outcomes.size() - 1)) {
            ChunkOutcome current = outcomes.get(chunkEnd);
            ChunkOutcome next = outcomes.get(chunkEnd + 1);
            char tag = current.tag;
            String chunkType = current.chunkType;
            char nextTag = next.tag;
            String nextChunkType = next.chunkType;
            chunkDone = startsNewChunk(tag, chunkType, nextTag, nextChunkType);
            if (!chunkDone) {
                chunkEnd++;
            }
        }
        return chunkEnd;
    }

    private static boolean startsNewChunk(char tag, String chunkType, char nextTag, String nextChunkType)
    {
        return (tag == 'E') || (tag == 'S') || (nextTag == 'O') || (nextTag == 'B') || (!nextChunkType.equals(chunkType));
    }

    private C createChunk(Document document, Chunk.Descriptor chunkDescriptor)
    {
        // The constructor is looked up again for every chunk created.
        Constructor constructor = chunkConstructor();
        try {
            return (C)constructor.newInstance(new Object[] { document, chunkDescriptor });
        }
        catch (InvocationTargetException | IllegalAccessException | InstantiationException e) {
            throw new SdkException(e);
        }
    }

    private static Chunk.Descriptor descriptorFor(int chunkBegin, int chunkEnd, ChunkOutcome outcome)
    {
        return Chunk.descriptor()
                .setBegin(chunkBegin).setEnd(chunkEnd)
                .setChunkType(outcome.chunkType);
    }

    private Constructor chunkConstructor() {
        try {
            // getConstructor finds only public constructors, so chunkClass must declare a public
            // one with exactly these parameter types, as AutoMLChunk does.
            return this.chunkClass.getConstructor(new Class[] { AutoMLDocument.class, Chunk.Descriptor.class });
        }
        catch (NoSuchMethodException e) {
            throw new SdkException(e);
        }
    }

    /**
     * A parsed outcome: the first character is the tag, and everything after the separator at
     * index 1 is the type. B-PER gives B and PER, while O gives O and an empty type. An empty
     * string throws on charAt(0).
     */
    private static class ChunkOutcome
    {
        char tag;
        String chunkType;

        ChunkOutcome(String outcome)
        {
            this.tag = outcome.charAt(0);
            this.chunkType = (outcome.length() < 2 ? "" : outcome.substring(2));
        }
    }
}
