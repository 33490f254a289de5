/*
 * Narrows the context's focus annotations to those near golds and named entity mentions when the
 * window is positive. For each gold in the context it collects the gold's focus annotations plus
 * up to the window count before and after it. It also adds the focus annotations of up to the
 * window count of table cells above and below the gold. Named entity mentions, optionally
 * restricted by mention type, get only the text window. The union is returned as a set, and a
 * window of zero or less returns every focus annotation in the context.
 */
package com.dorsadex.nlp.uima.annotator.instance.filter;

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
 * Use only focus annotations (ex tokens) that lies inside "window" size around gold annotation or ner mention annotation.
 */
public class UseAnnotationsOnlyAroundGoldAndNerFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    /**
     * Counts focus annotations on each side and table cells up and down; zero or negative turns
     * filtering off.
     */
    private int windowSizeAroundGoldAndNer;
    /**
     * Mention types to keep; CollectionUtils.isEmpty treats null as empty, and empty keeps every
     * mention.
     */
    private Set<String> nerMentionTypes;

    public UseAnnotationsOnlyAroundGoldAndNerFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass,
            Class<CHUNK_TYPE> scoredAnnotationClass, int windowSizeAroundGoldAndNer) {
        this(searchTClass, focusTClass, scoredAnnotationClass, windowSizeAroundGoldAndNer, Collections.emptySet());
    }

    public UseAnnotationsOnlyAroundGoldAndNerFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass,
            Class<CHUNK_TYPE> scoredAnnotationClass, int windowSizeAroundGoldAndNer, Set<String> nerMentionTypes) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
        this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
        this.nerMentionTypes = nerMentionTypes;
    }

    @Override
    public Set<FOCUS_T> filter(Document doc, SEARCH_T searchAnnotation) {
        Set<FOCUS_T> result;
        if (windowSizeAroundGoldAndNer > 0) {
            Set<FOCUS_T> focusAnnotations = new HashSet<>();
            List<NamedEntityMention> contextNers;
            if (CollectionUtils.isEmpty(nerMentionTypes)) {
                contextNers = doc.selectCovered(NamedEntityMention.class, searchAnnotation);
            }
            else {
                contextNers = doc.selectCovered(NamedEntityMention.class, searchAnnotation)
                        .stream()
                        .filter(ner -> nerMentionTypes.contains(ner.getMentionType()))
                        .collect(Collectors.toList());
            }
            List<CHUNK_TYPE> goldList = doc.selectCovered(scoredAnnotationClass, searchAnnotation);
            for (CHUNK_TYPE gold : goldList) {
                focusAnnotations.addAll(collectFocusWindow(doc, gold, windowSizeAroundGoldAndNer));
                // Only golds get table neighbours; the mentions below get the text window alone.
                focusAnnotations.addAll(collectNeighborCellFocus(doc, gold, windowSizeAroundGoldAndNer));
            }
            for (NamedEntityMention ner : contextNers) {
                focusAnnotations.addAll(collectFocusWindow(doc, ner, windowSizeAroundGoldAndNer));
            }
            result = focusAnnotations.stream().sorted(
                    (f1, f2) -> Integer.compare(f1.getBegin(), f2.getBegin())
            ).collect(Collectors.toSet());
        }
        else {
            result = new HashSet<>(doc.selectCovered(focusTClass, searchAnnotation));
        }
        return result;
    }

    private Set<FOCUS_T> collectFocusWindow(Document doc, Annotation annot, int windowSize) {
        Set<FOCUS_T> windowFocus = new HashSet<>();
        // Focus annotations inside the annotation; when there are none, as for an annotation
        // shorter than one focus annotation, the ones covering it are taken from
        // SingleCoveringAnnotationCache instead.
        List<FOCUS_T> currentFocus = doc.selectCovered(focusTClass, annot);
        if (currentFocus.isEmpty()) {
            currentFocus = new ArrayList<>(SingleCoveringAnnotationCache.getCache().getCoveringAnnotations(doc, focusTClass,
                    annot));
        }
        if (!currentFocus.isEmpty()) {
            // The first and last entries of the list anchor the window. Example: a gold over the
            // fifth and sixth tokens with window 2 yields tokens three to eight.
            Annotation firstFocus = Iterables.getFirst(currentFocus, null);
            List<FOCUS_T> precedingFocus = doc.selectPreceding(focusTClass, firstFocus, windowSize);
            windowFocus.addAll(precedingFocus);
            windowFocus.addAll(currentFocus);
            Annotation lastFocus = Iterables.getLast(currentFocus);
            List<FOCUS_T> followingFocus = doc.selectFollowing(focusTClass, lastFocus, windowSize);
            windowFocus.addAll(followingFocus);
        }
        return windowFocus;
    }

    private Set<FOCUS_T> collectNeighborCellFocus(Document doc, Annotation annotation, int windowSize) {
        Set<FOCUS_T> relatedFocus = new HashSet<>();
        // A null cell means the annotation is not in a table, so no neighbour focus is added.
        CellAnnotation currentCell = SingleCoveringAnnotationCache.getFocusCell(doc.getJCas(), annotation);
        if (currentCell == null) {
            return Collections.emptySet();
        }
        // Follows the up-neighbour chain for at most windowSize cells, stopping at the first
        // missing one; the current cell's own focus annotations are not added here.
        int i = 0;
        CellAnnotation neighborUp = currentCell;
        while (i < windowSize) {
            neighborUp = neighborUp.getNeighborUp();
            if (neighborUp != null) {
                relatedFocus.addAll(doc.selectCovered(focusTClass, neighborUp));
                i++;
            }
            else {
                break;
            }
        }
        // Reset so the downward walk gets its own budget of windowSize cells.
        i = 0;
        CellAnnotation neighborDown = currentCell;
        while (i < windowSize) {
            neighborDown = neighborDown.getNeighborDown();
            if (neighborDown != null) {
                relatedFocus.addAll(doc.selectCovered(focusTClass, neighborDown));
                i++;
            }
            else {
                break;
            }
        }
        return relatedFocus;
    }
}
