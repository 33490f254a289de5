package com.dorsadex.nlp.uima.util;

import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.constraints.NotNull;

public class ElementExtractorUtil {

    private ElementExtractorUtil() {

    }

    public static <F extends Element, S extends Element> List<F> findAllFocusElements(@NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // If the sentence is itself of the focus type, it is the only result; the unchecked cast
        // relies on this check.
        if (focusClass.isAssignableFrom(sentence.getClass())) {
            return Collections.singletonList((F) sentence);
        }

        return findFocusElementsCoveredOrCoveringByElement(document, focusClass, sentence);
    }

    /**
     * Same as findAllFocusElements, preferring enclosing elements to covered ones.
     */
    public static <F extends Element, S extends Element> List<F> findAllFocusElementsCoveringOrCovered(@NotNull Document document, @NotNull Class<F> focusClass, @NotNull S element) {
        if (focusClass.isAssignableFrom(element.getClass())) {
            return Collections.singletonList((F) element);
        }

        return findFocusElementsCoveringOrCoveredByElement(document, focusClass, element);
    }

    public static <F extends Element, S extends Element> List<F> findFocusElementsCoveredOrCoveringByElement(
        @NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // Elements inside the sentence are preferred; enclosing elements are returned only when
        // none are inside.
        List<F> elements = document.findCovered(focusClass, sentence);
        if (!elements.isEmpty()) {
            return elements;
        }

        return document.findCovering(focusClass, sentence);
    }

    public static <F extends Element, S extends Element> List<F> findFocusElementsCoveringOrCoveredByElement(
        @NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // Same as above with the preference reversed: enclosing elements first, covered ones only
        // when none enclose.
        List<F> elements = document.findCovering(focusClass, sentence);
        if (!elements.isEmpty()) {
            return elements;
        }

        return document.findCovered(focusClass, sentence);
    }

    /**
     * The nearest element on the left of the given cell or layout block that has non-blank text: for a cell, the cell of
     * the same row of its table with the next lower column index; for a layout block, the block that ends left of it,
     * overlaps it vertically and ends nearest to it. Null when there is none, or for other element types.
     */
    public static <E extends Element> E findPreviousNonBlankElement(@NotNull Document document, @NotNull E element) {
        if (element instanceof Cell) {
            Cell cell = (Cell) element;
            return (E) findTableCells(document, cell).stream()
                .filter(c -> c.getRowIndex() == cell.getRowIndex() && c.getColumnIndex() < cell.getColumnIndex())
                .filter(c -> !c.getText().trim().isEmpty())
                .max(Comparator.comparingInt(Cell::getColumnIndex))
                .orElse(null);
        }
        if (element instanceof LayoutBlock) {
            LayoutBlock block = (LayoutBlock) element;
            return (E) document.findAll(LayoutBlock.class).stream()
                .filter(b -> b.getRightPosition() <= block.getLeftPosition())
                .filter(b -> b.getTopPosition() < block.getBottomPosition() && block.getTopPosition() < b.getBottomPosition())
                .filter(b -> !b.getText().trim().isEmpty())
                .max(Comparator.comparingInt(LayoutBlock::getRightPosition))
                .orElse(null);
        }
        return null;
    }

    /**
     * Pairs the lines of each element of the given class with the lines of its previous element (see
     * {@link #findPreviousNonBlankElement(Document, Element)}) by order: first with first, and so on. Extra lines of
     * the longer element are not paired. The map goes from a line to the same line of the previous element.
     */
    public static <E extends Element> Map<Line, Line> findPreviousElementSameLines(@NotNull Document document, @NotNull Class<E> elementClass) {
        Map<Line, Line> sameLines = new HashMap<>();
        for (E element : document.findAll(elementClass)) {
            E previous = findPreviousNonBlankElement(document, element);
            if (previous == null) {
                continue;
            }
            Iterator<Line> previousLines = document.findCovered(Line.class, previous).iterator();
            Iterator<Line> lines = document.findCovered(Line.class, element).iterator();
            while (previousLines.hasNext() && lines.hasNext()) {
                sameLines.put(lines.next(), previousLines.next());
            }
        }
        return sameLines;
    }

    /**
     * Focus elements of each line of the elements of the given class, mapped to the named entity types covered by
     * the same line of the previous element (see {@link #findPreviousElementSameLines(Document, Class)}). Lines whose
     * previous line holds no named entity are left out.
     */
    public static <E extends Element> Map<Element, List<String>> findPreviousElementSameLineNerTypes(@NotNull Document document,
            @NotNull Class<E> elementClass, @NotNull Class<? extends Element> focusClass) {
        Map<Element, List<String>> nerTypes = new HashMap<>();
        findPreviousElementSameLines(document, elementClass).forEach((line, previousLine) -> {
            List<String> mentionTypes = document.findCovered(NamedEntity.class, previousLine)
                    .stream()
                    .map(NamedEntity::getType)
                    .collect(Collectors.toList());
            if (!mentionTypes.isEmpty()) {
                findAllFocusElements(document, focusClass, line).forEach(focus -> nerTypes.put(focus, mentionTypes));
            }
        });
        return nerTypes;
    }

    /**
     * The cells of the (innermost) table covering the given cell; empty when no table covers it.
     */
    public static List<Cell> findTableCells(@NotNull Document document, @NotNull Cell cell) {
        List<Table> tables = document.findCovering(Table.class, cell);
        if (tables.isEmpty()) {
            return Collections.emptyList();
        }
        return document.findCovered(Cell.class, tables.get(tables.size() - 1));
    }
}
