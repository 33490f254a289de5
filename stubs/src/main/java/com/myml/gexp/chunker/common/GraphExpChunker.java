/*
 * Stand-in for com.myml.gexp.chunker.common.GraphExpChunker of the graph-regexp chunker library
 * com.myml.gexp, which no registry serves: a chunker that matches a graph expression over the
 * chunks already marked on a text and marks each match, and the spans marked inside it, as chunks.
 */
package com.myml.gexp.chunker.common;

import com.myml.gexp.chunker.Chunk;
import com.myml.gexp.chunker.Chunker;
import com.myml.gexp.chunker.TextWithChunks;
import com.myml.gexp.graph.matcher.GraphRegExp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class GraphExpChunker implements Chunker {

    private static final Logger LOG = Logger.getLogger(GraphExpChunker.class.getName());

    private final String name;
    private final GraphRegExp.Matcher matcher;
    private final Set<String> graphTypes = new HashSet<>();
    private boolean debugString;

    /**
     * @param graphTypes the chunk types the graph is built from; none given: the types the
     *                   expression matches
     */
    public GraphExpChunker(String name, GraphRegExp.Matcher matcher, String... graphTypes) {
        this.name = name;
        this.matcher = matcher;
        this.graphTypes.addAll(Arrays.asList(graphTypes));
        if (this.graphTypes.isEmpty()) {
            matcher.collectTypes(this.graphTypes);
        }
    }

    /** When set, each match is logged. */
    public GraphExpChunker setDebugString(boolean debugString) {
        this.debugString = debugString;
        return this;
    }

    /**
     * Marks the leftmost matches, each starting after the previous one ends, as chunks of this
     * chunker's name, and the spans marked inside them as chunks of the marks' types.
     */
    @Override
    public void chunk(TextWithChunks text) {
        List<Chunk> nodes = text.getChunks().stream()
                .filter(c -> graphTypes.contains(c.type)).collect(Collectors.toList());
        GraphRegExp graph = new GraphRegExp(text.getText(), nodes);
        List<Chunk> found = new ArrayList<>();
        int from = 0;
        for (int start : graph.starts()) {
            if (start < from) {
                continue;
            }
            GraphRegExp.State[] hit = new GraphRegExp.State[1];
            matcher.match(graph, GraphRegExp.State.at(start), s -> {
                if (s.path == null) {
                    return false;
                }
                hit[0] = s;
                return true;
            });
            if (hit[0] != null) {
                found.add(new Chunk(name, start, hit[0].pos, text.getText()));
                for (GraphRegExp.Mark m = hit[0].marks; m != null; m = m.previous) {
                    found.add(new Chunk(m.type, m.start, m.end, text.getText()));
                }
                if (debugString) {
                    LOG.info(name + ": " + text.getText().substring(start, hit[0].pos));
                }
                from = hit[0].pos;
            }
        }
        found.forEach(text::add);
    }

    /** One chunk of any of the given types. */
    public static GraphRegExp.Matcher match(String... types) {
        List<String> wanted = Arrays.asList(types);
        return new GraphRegExp.Matcher() {
            @Override
            public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
                for (Chunk chunk : graph.next(state)) {
                    if (wanted.contains(chunk.type) && next.test(state.consume(chunk))) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void collectTypes(Set<String> types) {
                types.addAll(wanted);
            }
        };
    }

    /** The matcher's matches that meet the condition. */
    public static GraphRegExp.Matcher match(GraphRegExp.Matcher matcher, Predicate<GraphMatchWrapper> condition) {
        return new GraphRegExp.Matcher() {
            @Override
            public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
                return matcher.match(graph, state,
                        s -> condition.test(new GraphMatchWrapper(graph.text(state, s))) && next.test(s));
            }

            @Override
            public void collectTypes(Set<String> types) {
                matcher.collectTypes(types);
            }
        };
    }

    /** The matcher, its span marked as a chunk of the given type when the whole match succeeds. */
    public static MarkMatcher mark(String type, GraphRegExp.Matcher matcher) {
        return new MarkMatcher(type, matcher);
    }

    /** A named group: its span is marked under the name like {@link #mark}. */
    public static MarkMatcher group(String name, GraphRegExp.Matcher matcher) {
        return new MarkMatcher(name, matcher);
    }

    public static class MarkMatcher extends GraphRegExp.Matcher {

        private final String type;
        private final GraphRegExp.Matcher matcher;

        MarkMatcher(String type, GraphRegExp.Matcher matcher) {
            this.type = type;
            this.matcher = matcher;
        }

        @Override
        public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
            return matcher.match(graph, state, s -> next.test(
                    s.path == state.path ? s : s.mark(type, graph.spanStart(state, s))));
        }

        @Override
        public void collectTypes(Set<String> types) {
            matcher.collectTypes(types);
        }
    }
}
