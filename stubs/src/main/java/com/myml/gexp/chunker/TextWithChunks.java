/*
 * Stand-in for com.myml.gexp.chunker.TextWithChunks of the graph-regexp chunker library
 * com.myml.gexp, which no registry serves: a text and the chunks marked on it so far.
 */
package com.myml.gexp.chunker;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedSet;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TextWithChunks {

    private final String text;
    private final TreeSet<Chunk> chunks = new TreeSet<>();

    public TextWithChunks(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void add(Chunk chunk) {
        chunks.add(chunk);
    }

    /** All chunks, in order. */
    public SortedSet<Chunk> getChunks() {
        return chunks;
    }

    /** The chunks of the given types, in text order (callers read it as a List or a SortedSet). */
    public ChunkSet retrieve(String... types) {
        List<String> wanted = Arrays.asList(types);
        return new ChunkSet(chunks.stream().filter(c -> wanted.contains(c.type)).collect(Collectors.toList()));
    }

    public Stream<Chunk> chunksByTypeOrdered(String type) {
        return retrieve(type).stream();
    }

    /** A sorted, read-only list of distinct chunks, usable both as a List and as a SortedSet. */
    public static final class ChunkSet extends AbstractList<Chunk> implements SortedSet<Chunk> {

        private final List<Chunk> sorted;

        ChunkSet(Collection<Chunk> chunks) {
            this.sorted = new ArrayList<>(new TreeSet<>(chunks));
        }

        @Override
        public Chunk get(int index) {
            return sorted.get(index);
        }

        @Override
        public int size() {
            return sorted.size();
        }

        @Override
        public Comparator<? super Chunk> comparator() {
            return null;
        }

        @Override
        public SortedSet<Chunk> subSet(Chunk from, Chunk to) {
            return new ChunkSet(new TreeSet<>(sorted).subSet(from, to));
        }

        @Override
        public SortedSet<Chunk> headSet(Chunk to) {
            return new ChunkSet(new TreeSet<>(sorted).headSet(to));
        }

        @Override
        public SortedSet<Chunk> tailSet(Chunk from) {
            return new ChunkSet(new TreeSet<>(sorted).tailSet(from));
        }

        @Override
        public Chunk first() {
            if (sorted.isEmpty()) {
                throw new NoSuchElementException();
            }
            return sorted.get(0);
        }

        @Override
        public Chunk last() {
            if (sorted.isEmpty()) {
                throw new NoSuchElementException();
            }
            return sorted.get(sorted.size() - 1);
        }

        @Override
        public Spliterator<Chunk> spliterator() {
            return Spliterators.spliterator(this, Spliterator.ORDERED | Spliterator.DISTINCT);
        }
    }
}
