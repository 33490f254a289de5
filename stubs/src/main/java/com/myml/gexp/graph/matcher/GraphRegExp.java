/*
 * Stand-in for com.myml.gexp.graph.matcher.GraphRegExp of the graph-regexp chunker library
 * com.myml.gexp, which no registry serves: regular expressions over a graph of chunks, written
 * from this program's callers.
 *
 * The graph: the chunks of a text are its nodes; chunk B may follow chunk A when B starts at or
 * after A's end, no other chunk of the graph lies wholly between them, and the text between them
 * holds no letter or digit. A match starts at a chunk and walks such edges; matchers call their
 * continuation with every end state in order of preference and stop at the first one it accepts
 * (backtracking, as java.util.regex does).
 */
package com.myml.gexp.graph.matcher;

import com.myml.gexp.chunker.Chunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

public final class GraphRegExp {

    private final String text;
    private final Chunk[] nodes;
    private final int[] minEndFrom;

    /** Builds the graph over the given chunks of the text. */
    public GraphRegExp(String text, List<Chunk> chunks) {
        this.text = text;
        this.nodes = chunks.toArray(new Chunk[0]);
        Arrays.sort(nodes, Comparator.comparingInt((Chunk c) -> c.start).thenComparing(c -> -c.end));
        this.minEndFrom = new int[nodes.length + 1];
        minEndFrom[nodes.length] = Integer.MAX_VALUE;
        for (int i = nodes.length - 1; i >= 0; i--) {
            minEndFrom[i] = Math.min(nodes[i].end, minEndFrom[i + 1]);
        }
    }

    /** The distinct start offsets of the chunks, ascending. */
    public List<Integer> starts() {
        List<Integer> starts = new ArrayList<>();
        for (Chunk node : nodes) {
            if (starts.isEmpty() || starts.get(starts.size() - 1) != node.start) {
                starts.add(node.start);
            }
        }
        return starts;
    }

    /** The chunks a match in the given state may consume next, in order of preference. */
    public List<Chunk> next(State state) {
        List<Chunk> next = new ArrayList<>();
        int i = firstFrom(state.pos);
        if (state.path == null) {
            for (; i < nodes.length && nodes[i].start == state.pos; i++) {
                next.add(nodes[i]);
            }
            return next;
        }
        int limit = minEndFrom[i];
        for (; i < nodes.length && nodes[i].start < limit; i++) {
            if (!gapIsFree(state.pos, nodes[i].start)) {
                break;
            }
            next.add(nodes[i]);
        }
        return next;
    }

    private int firstFrom(int pos) {
        int lo = 0;
        int hi = nodes.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (nodes[mid].start < pos) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private boolean gapIsFree(int from, int to) {
        for (int i = from; i < to; i++) {
            if (Character.isLetterOrDigit(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** The text from the first chunk consumed after {@code from} to the end of {@code to}. */
    public String text(State from, State to) {
        return to.path == from.path ? "" : text.substring(spanStart(from, to), to.pos);
    }

    /** The start of the first chunk consumed between the two states. */
    public int spanStart(State from, State to) {
        Step step = to.path;
        while (step.previous != from.path) {
            step = step.previous;
        }
        return step.chunk.start;
    }

    /** A matcher of a graph expression. */
    public abstract static class Matcher {

        /**
         * Calls {@code next} with each state this matcher can reach from {@code state}, in order
         * of preference, until {@code next} accepts one; returns whether one was accepted.
         */
        public abstract boolean match(GraphRegExp graph, State state, Predicate<State> next);

        /** Adds the chunk types this expression consumes. */
        public abstract void collectTypes(Set<String> types);
    }

    /** Where a match stands: the offset reached, the chunks consumed and the spans marked. */
    public static final class State {

        public final int pos;
        public final Step path;
        public final Mark marks;

        private State(int pos, Step path, Mark marks) {
            this.pos = pos;
            this.path = path;
            this.marks = marks;
        }

        /** A match that is to start at the chunks beginning at {@code start}. */
        public static State at(int start) {
            return new State(start, null, null);
        }

        public State consume(Chunk chunk) {
            return new State(chunk.end, new Step(chunk, path), marks);
        }

        public State mark(String type, int start) {
            return new State(pos, path, new Mark(type, start, pos, marks));
        }
    }

    /** One consumed chunk, linked to the ones before it. */
    public static final class Step {

        public final Chunk chunk;
        public final Step previous;

        Step(Chunk chunk, Step previous) {
            this.chunk = chunk;
            this.previous = previous;
        }
    }

    /** One marked span, linked to the ones marked before it. */
    public static final class Mark {

        public final String type;
        public final int start;
        public final int end;
        public final Mark previous;

        Mark(String type, int start, int end, Mark previous) {
            this.type = type;
            this.start = start;
            this.end = end;
            this.previous = previous;
        }
    }
}
