/*
 * Picks annotators one at a time from a working list, always taking the earliest one that no other
 * remaining annotator must precede.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.Produces;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Orders annotators so that each one runs after the annotators producing (@Produces) the element
 * types it depends on (@DependsOn); otherwise the given order is kept. Annotators whose
 * dependencies can't be met before them (cycles) keep their given order at the end.
 */
public class AnnotatorSorter<T> {

    private final List<T> annotators;

    public AnnotatorSorter(List<T> annotators) {
        this.annotators = annotators;
    }

    public List<T> sort() {
        List<T> remaining = new ArrayList<>(annotators);
        List<T> sorted = new ArrayList<>(annotators.size());
        boolean progress = true;
        // Each pass takes at most one annotator, and a pass that takes none ends the loop.
        while (!remaining.isEmpty() && progress) {
            progress = false;
            for (int i = 0; i < remaining.size(); i++) {
                T candidate = remaining.get(i);
                // For example, given [A, B] where A depends on X and B produces X, A is skipped
                // and B is taken, then A is taken: the result is [B, A].
                if (!dependsOnAnyOf(candidate, remaining)) {
                    sorted.add(candidate);
                    remaining.remove(i);
                    progress = true;
                    break;
                }
            }
        }
        // Cycles stay here in the given order, e.g. when A needs what B produces and B needs what
        // A produces.
        sorted.addAll(remaining);
        return sorted;
    }

    private static boolean dependsOnAnyOf(Object annotator, List<?> others) {
        for (Class<? extends Element> dependency : dependencies(annotator)) {
            for (Object other : others) {
                // An annotator's own @Produces never blocks it.
                if (other != annotator && produces(other, dependency)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean produces(Object annotator, Class<? extends Element> type) {
        Produces produces = annotator.getClass().getAnnotation(Produces.class);
        // Matches a produced type equal to the dependency or a subtype of it.
        return produces != null && Arrays.stream(produces.value()).anyMatch(type::isAssignableFrom);
    }

    private static List<Class<? extends Element>> dependencies(Object annotator) {
        DependsOn dependsOn = annotator.getClass().getAnnotation(DependsOn.class);
        return dependsOn == null ? Collections.emptyList() : Arrays.asList(dependsOn.value());
    }
}
