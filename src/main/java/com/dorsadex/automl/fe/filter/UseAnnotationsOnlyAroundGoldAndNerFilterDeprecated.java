/*
 * Keeps only the focus annotations near golds and NER mentions. With a positive window size, each
 * gold and each selected mention adds its own focus annotations, plus that many neighbours on each
 * side. Golds also add the focus annotations of table cells up to that many rows above and below.
 * With a window of zero or less, every focus annotation in the search annotation is kept.
 */
package com.dorsadex.automl.fe.filter;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ne.type.NamedEntityMention;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Filter to keep annotations only around gold table annotation and/or NER mentions
 */
@Deprecated
public class UseAnnotationsOnlyAroundGoldAndNerFilterDeprecated<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation>
        extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {
    /**
     * A value of zero or less turns windowing off entirely.
     */
    private int windowSizeAroundGoldAndNer;
    /**
     * A null or empty set means mentions of every type are used.
     */
    private Set<String> nerMentionTypes;

    public UseAnnotationsOnlyAroundGoldAndNerFilterDeprecated(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass, int windowSizeAroundGoldAndNer) {
        this(searchTClass, focusTClass, scoredAnnotationClass, windowSizeAroundGoldAndNer, Collections.emptySet());
    }

    public UseAnnotationsOnlyAroundGoldAndNerFilterDeprecated(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass, int windowSizeAroundGoldAndNer, Set<String> nerMentionTypes) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
        this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
        this.nerMentionTypes = nerMentionTypes;
    }

    @Override
    public Set<FOCUS_T> filter(final Document document, SEARCH_T searchAnnotation) {
        final Set<FOCUS_T> focusAnnotations = new HashSet<>();
        // Both window sets go into one HashSet, so tokens that fall into several windows are
        // counted once.
        if (windowSizeAroundGoldAndNer > 0) {
            focusAnnotations.addAll(windowAroundGolds(document, searchAnnotation));
            focusAnnotations.addAll(windowAroundNerMentions(document, searchAnnotation));
        } else {
            focusAnnotations.addAll(document.selectCovered(focusTClass, searchAnnotation));
        }
        return focusAnnotations;
    }

    private Set<FOCUS_T> windowAroundNerMentions(Document document, SEARCH_T searchAnnotation) {
        final Set<FOCUS_T> nerWindows = new HashSet<>();
        final List<NamedEntityMention> namedEntityMentions;
        // CollectionUtils.isEmpty treats null as empty, so a null type set takes this branch.
        if (CollectionUtils.isEmpty(nerMentionTypes)) {
            namedEntityMentions = document.selectCovered(NamedEntityMention.class, searchAnnotation);
        } else {
            namedEntityMentions = document.selectCovered(NamedEntityMention.class, searchAnnotation)
                    .stream().filter(mention -> nerMentionTypes.contains(mention.getMentionType())).collect(Collectors.toList());
        }
        for (NamedEntityMention mention : namedEntityMentions) {
            // Each mention gets the same text window as a gold, but no cell window.
            nerWindows.addAll(windowAroundCovered(document, mention, windowSizeAroundGoldAndNer));
        }
        return nerWindows;
    }

    private Set<FOCUS_T> windowAroundGolds(Document document, SEARCH_T searchAnnotation) {
        final Set<FOCUS_T> goldWindows = new HashSet<>();
        final List<CHUNK_TYPE> goldAnnotations = document.selectCovered(scoredAnnotationClass, searchAnnotation);
        for (CHUNK_TYPE goldAnnotation : goldAnnotations) {
            // A gold gets a text window around its tokens and a vertical window through its table
            // cell.
            goldWindows.addAll(windowAroundCovered(document, goldAnnotation, windowSizeAroundGoldAndNer));
            goldWindows.addAll(cellWindow(document, goldAnnotation, windowSizeAroundGoldAndNer));
        }
        return goldWindows;
    }

    private List<NamedEntityMention> namedEntityMentions(Document document, SEARCH_T searchAnnotation) {
        List<NamedEntityMention> namedEntityMentions;
        if (CollectionUtils.isEmpty(nerMentionTypes)) {
            namedEntityMentions = document.selectCovered(NamedEntityMention.class, searchAnnotation);
        } else {
            namedEntityMentions = document.selectCovered(NamedEntityMention.class, searchAnnotation)
                    .stream().filter(mention -> nerMentionTypes.contains(mention.getMentionType())).collect(Collectors.toList());
        }
        return namedEntityMentions;
    }

    /**
     * Builds one window as: up to windowSize focus annotations before the first covered one, the
     * covered ones, then up to windowSize after the last. For example, with windowSize 2 and an
     * annotation over tokens t5 and t6, the window is t3 to t8, if that many exist.
     */
    private Set<FOCUS_T> windowAroundCovered(Document document, Annotation coveringAnnotation, int windowSize) {
        final Set<FOCUS_T> result = new HashSet<>();
        List<FOCUS_T> focusAnnotations = document.selectCovered(focusTClass, coveringAnnotation);

        // get covering annotations when no focus annotation is inside token
        if (focusAnnotations.isEmpty()) {
            // When the annotation is shorter than a token, nothing lies inside it. The focus
            // annotations that cover it are used as the window centre instead.
            focusAnnotations = new ArrayList<>(SingleCoveringAnnotationCache
                    .getCache()
                    .getCoveringAnnotations(document, focusTClass, coveringAnnotation));
        }

        // If the fallback also finds nothing, this annotation adds nothing.
        if (focusAnnotations.isEmpty()) {
            return result;
        }

        final FOCUS_T firstFocusAnnotation = Iterables.getFirst(focusAnnotations, null);
        final FOCUS_T lastFocusAnnotation = Iterables.getLast(focusAnnotations);

        result.addAll(document.selectPreceding(focusTClass, firstFocusAnnotation, windowSize));
        result.addAll(focusAnnotations);
        result.addAll(document.selectFollowing(focusTClass, lastFocusAnnotation, windowSize));

        return result;
    }

    /**
     * Walks up to windowSize cells above and below the cell holding the annotation, collecting the
     * focus annotations inside each cell. The starting cell itself is not added here.
     */
    private Set<FOCUS_T> cellWindow(Document document, Annotation coveredAnnotation, int windowSize) {
        final Set<FOCUS_T> result = new HashSet<>();
        final CellAnnotation focusCell = SingleCoveringAnnotationCache.getFocusCell(document.getJCas(), coveredAnnotation);
        // An annotation outside any table has no cell and adds nothing.
        if (focusCell == null) {
            return Collections.emptySet();
        }
        CellAnnotation prevCell = focusCell;
        //cell -> upwards cells
        for (int i = 0; i < windowSize && (prevCell = prevCell.getNeighborUp()) != null; i++) {
            result.addAll(document.selectCovered(focusTClass, prevCell));
        }
        CellAnnotation nextCell = focusCell;
        //cell -> downward cells
        for (int i = 0; i < windowSize && (nextCell = nextCell.getNeighborDown()) != null; i++) {
            result.addAll(document.selectCovered(focusTClass, nextCell));
        }
        return result;
    }

}
