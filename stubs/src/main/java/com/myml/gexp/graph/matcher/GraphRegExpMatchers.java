/*
 * Stand-in for com.myml.gexp.graph.matcher.GraphRegExpMatchers of the graph-regexp chunker
 * library com.myml.gexp, which no registry serves: sequence, alternative, option and repetition
 * of graph expressions, written from this program's callers.
 */
package com.myml.gexp.graph.matcher;

import java.util.Set;
import java.util.function.Predicate;

public final class GraphRegExpMatchers {

    private GraphRegExpMatchers() {
    }

    /** All the matchers, one after the other. */
    public static GraphRegExp.Matcher seq(GraphRegExp.Matcher... matchers) {
        return new GraphRegExp.Matcher() {
            @Override
            public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
                return from(0, graph, state, next);
            }

            private boolean from(int i, GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
                if (i == matchers.length) {
                    return next.test(state);
                }
                return matchers[i].match(graph, state, s -> from(i + 1, graph, s, next));
            }

            @Override
            public void collectTypes(Set<String> types) {
                for (GraphRegExp.Matcher m : matchers) {
                    m.collectTypes(types);
                }
            }
        };
    }

    /** The first of the matchers that leads to a match. */
    public static GraphRegExp.Matcher or(GraphRegExp.Matcher... matchers) {
        return new GraphRegExp.Matcher() {
            @Override
            public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
                for (GraphRegExp.Matcher m : matchers) {
                    if (m.match(graph, state, next)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void collectTypes(Set<String> types) {
                for (GraphRegExp.Matcher m : matchers) {
                    m.collectTypes(types);
                }
            }
        };
    }

    /** The matcher if it leads to a match, else nothing. */
    public static GraphRegExp.Matcher opt(GraphRegExp.Matcher matcher) {
        return times(matcher, 0, 1);
    }

    /** The matcher min to max times, as many as possible unless made reluctant. */
    public static Times times(GraphRegExp.Matcher matcher, int min, int max) {
        return new Times(matcher, min, max, true);
    }

    public static final class Times extends GraphRegExp.Matcher {

        private final GraphRegExp.Matcher matcher;
        private final int min;
        private final int max;
        private final boolean greedy;

        Times(GraphRegExp.Matcher matcher, int min, int max, boolean greedy) {
            this.matcher = matcher;
            this.min = min;
            this.max = max;
            this.greedy = greedy;
        }

        /** As few repetitions as possible. */
        public Times reluctant() {
            return new Times(matcher, min, max, false);
        }

        /** As many repetitions as possible. */
        public Times greedy() {
            return new Times(matcher, min, max, true);
        }

        @Override
        public boolean match(GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
            return repeat(0, graph, state, next);
        }

        private boolean repeat(int count, GraphRegExp graph, GraphRegExp.State state, Predicate<GraphRegExp.State> next) {
            if (!greedy && count >= min && next.test(state)) {
                return true;
            }
            // a repetition that consumes nothing counts only towards the minimum
            if (count < max && matcher.match(graph, state,
                    s -> (s.path != state.path || count < min) && repeat(count + 1, graph, s, next))) {
                return true;
            }
            return greedy && count >= min && next.test(state);
        }

        @Override
        public void collectTypes(Set<String> types) {
            matcher.collectTypes(types);
        }
    }
}
