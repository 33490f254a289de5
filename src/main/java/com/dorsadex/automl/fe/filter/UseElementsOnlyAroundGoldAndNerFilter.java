/*
 * Chooses the focus elements of a search element that are worth using. These are the elements
 * within a window of focus elements around each gold chunk and around named-entity mentions, plus
 * the focus elements in the table cells directly above and below a gold chunk's cell in the same
 * column. A non-positive window disables all of this and returns every focus element inside the
 * search element. The cell part walks the covering table's cells through an inner template class
 * whose two subclasses supply the direction filter and the nearest-first ordering.
 */
package com.dorsadex.automl.fe.filter;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class UseElementsOnlyAroundGoldAndNerFilter<S extends Element, F extends Element, C extends Chunk> extends BaseElementFilter<S, F, C> {

    /**
     * One number serves both as the count of focus elements taken on each side of a mention and as
     * the count of cells taken above and below a gold cell.
     */
    private int windowSizeAroundGoldAndNer;

    /**
     * Null or empty means named entities of every type are used, since CollectionUtils.isEmpty
     * treats both as empty.
     */
    private Set<String> nerMentionTypes;

    public UseElementsOnlyAroundGoldAndNerFilter(Class<S> searchTClass,
                                                 Class<F> focusTClass,
                                                 Class<C> scoredElementClass,
                                                 int windowSizeAroundGoldAndNer) {
        this(searchTClass, focusTClass, scoredElementClass, windowSizeAroundGoldAndNer, Collections.emptySet());
    }

    public UseElementsOnlyAroundGoldAndNerFilter(Class<S> searchTClass,
                                                 Class<F> focusTClass,
                                                 Class<C> scoredElementClass,
                                                 int windowSizeAroundGoldAndNer,
                                                 Set<String> nerMentionTypes) {
        super(searchTClass, focusTClass, scoredElementClass);
        this.windowSizeAroundGoldAndNer = windowSizeAroundGoldAndNer;
        this.nerMentionTypes = nerMentionTypes;
    }

    /**
     * Filter logic is:
     * if windowSize is not positive, all focusElements within searchElement
     * otherwise: window elements and up and down neighbor cell elements around gold elements
     * and window elements around ner mentions of types nerMentionTypes (all types if empty)
     */
    @Override
    public Set<F> filter(Document doc, S searchTElement) {
        Set<F> result = new HashSet<>();

        if (windowSizeAroundGoldAndNer > 0) {
            Set<F> windowElementsAroundGold = getElementsAroundGoldCells(doc, searchTElement);
            result.addAll(windowElementsAroundGold);

            Set<F> windowElementsAroundNerMentions = getElementsAroundNamedEntities(doc, searchTElement);
            result.addAll(windowElementsAroundNerMentions);
        } else {
            result.addAll(doc.findCovered(focusTClass, searchTElement));
        }

        return result;
    }

    private Set<F> getElementsAroundGoldCells(Document htmlDoc, S searchTElement) {
        Set<F> result = new HashSet<>();
        Collection<C> goldChunks = htmlDoc.findCovered(scoredElementClass, searchTElement);
        for (C chunk : goldChunks) {
            // Neither this window nor the cell neighbors are passed the search element, so nothing
            // here bounds them to it.
            result.addAll(getWindowAroundElement(htmlDoc, chunk));

            Cell goldCellFE = FeatureExtractorsUtils.getFocusCell(htmlDoc, chunk);
            // Chunks outside any table cell get no column neighbors.
            Set<F> cellNeighborFocusElements = goldCellFE == null ?
                    Collections.emptySet()
                    : getCellNeighborElements(htmlDoc, chunk);
            result.addAll(cellNeighborFocusElements);
        }
        return result;
    }

    private Set<F> getElementsAroundNamedEntities(Document doc, S searchTElement) {
        Set<F> goldWindow = new HashSet<>();
        List<NamedEntity> namedEntities = getNamedEntities(doc, searchTElement);
        for (NamedEntity namedEntity : namedEntities) {
            goldWindow.addAll(getWindowAroundElement(doc, namedEntity));
        }
        return goldWindow;
    }

    private List<NamedEntity> getNamedEntities(Document doc, S searchTElement) {
        return CollectionUtils.isEmpty(nerMentionTypes) ?
                doc.findCovered(NamedEntity.class, searchTElement)
                : doc.findCovered(NamedEntity.class, searchTElement)
                .stream()
                .filter(namedEntity -> nerMentionTypes.contains(namedEntity.getType()))
                .collect(Collectors.toList());
    }

    /**
     * Calculates windows elements before and after element
     */
    private Set<F> getWindowAroundElement(Document doc, Element e) {
        Set<F> goldWindow = new HashSet<>();

        List<F> elementsInGold = doc.findCovered(focusTClass, e);
        // A mention shorter than one focus element, such as part of a token, covers none, so the
        // focus elements covering it are used as the anchor instead.
        if (elementsInGold.isEmpty()) {
            elementsInGold = new ArrayList<>(doc.findCovering(focusTClass, e));
        }
        // A list that is still empty leaves nothing to anchor a window to, so the mention
        // contributes nothing.
        if (elementsInGold.isEmpty()) {
            return goldWindow;
        }

        // The list is non-empty here, so the null default is never returned.
        F firstElement = Iterables.getFirst(elementsInGold, null);
        // With window 2 and a gold over t5 and t6, the set holds up to two elements from
        // findPrevious before t5, then t5 and t6, then up to two from findNext after t6.
        goldWindow.addAll(doc.findPrevious(focusTClass, firstElement, windowSizeAroundGoldAndNer));

        goldWindow.addAll(elementsInGold);

        F lastElement = Iterables.getLast(elementsInGold);
        goldWindow.addAll(doc.findNext(focusTClass, lastElement, windowSizeAroundGoldAndNer));

        return goldWindow;
    }

    /**
     * Return up and down neighbor elements for element
     */
    private Set<F> getCellNeighborElements(Document doc, Element goldEl) {
        Cell currentCell = FeatureExtractorsUtils.getFocusCell(doc, goldEl);
        if (currentCell == null) {
            return Collections.emptySet();
        }

        Set<F> neighborElements = new HashSet<>();

        Set<F> upNeighborCells = new CellUpNeighborsFocusElements(doc, currentCell, windowSizeAroundGoldAndNer)
                .getCellNeighborCoveredFocusElements();
        neighborElements.addAll(upNeighborCells);

        Set<F> downNeighborCells = new CellDownNeighborsFocusElements(doc, currentCell, windowSizeAroundGoldAndNer)
                .getCellNeighborCoveredFocusElements();
        neighborElements.addAll(downNeighborCells);

        return neighborElements;
    }

    /**
     * Template for collecting focus elements from neighbor cells in one direction. Subclasses give
     * the predicate that selects cells on that side of the current cell and a comparator that
     * orders them nearest first. The class is non-static so the stream can read the enclosing
     * filter's focusTClass.
     */
    private abstract class CellNeighborsFocusElements {

        private Document doc;

        private Cell currentCell;

        private int windowSize;

        public CellNeighborsFocusElements(Document doc, Cell currentCell, int windowSize) {
            this.doc = doc;
            this.currentCell = currentCell;
            this.windowSize = windowSize;
        }

        protected abstract Predicate<Cell> getNeighborCellPredicate(int currentCellRowIndex,
                                                                    int currentCellColumnIndex);

        protected abstract Comparator<Cell> getCellsComparator();

        /**
         * Extract neighbor target elements
         */
        public Set<F> getCellNeighborCoveredFocusElements() {
            Optional<Table> coveringTableAnn = getCoveringTable(currentCell, doc);
            if (!coveringTableAnn.isPresent()) {
                return Collections.emptySet();
            }
            Table table = coveringTableAnn.get();

            int currentCellRowIndex = currentCell.getRowIndex();
            int currentCellColumnIndex = currentCell.getColumnIndex();
            // Going up from row 5 with window 2, the cells in the same column at rows 0 to 4 are
            // sorted 4,3,2,1,0 and limited to rows 4 and 3. The limit counts cells, so cells with
            // the same row index each use one slot. windowSize is positive here because filter
            // only reaches this path then, and limit would throw on a negative value.
            return doc.findCovered(Cell.class, table).stream()
                    .filter(getNeighborCellPredicate(currentCellRowIndex, currentCellColumnIndex))
                    .sorted(getCellsComparator())
                    .limit(windowSize)
                    .map(cell -> doc.findCovered(focusTClass, cell))
                    .flatMap(Collection::stream)
                    .collect(Collectors.toSet());
        }

        private Optional<Table> getCoveringTable(Cell cell, Document doc) {
            List<Table> coveringTables = doc.findCovering(Table.class, cell);
            // When several tables cover the cell, the last one in the list that findCovering
            // returns is used; no covering table means no neighbors.
            ListIterator<Table> tableIterator = coveringTables.listIterator(coveringTables.size());
            return tableIterator.hasPrevious() ?
                    Optional.of(tableIterator.previous())
                    : Optional.empty();
        }

    }

    private class CellUpNeighborsFocusElements extends CellNeighborsFocusElements {

        public CellUpNeighborsFocusElements(Document doc, Cell currentCell, int windowSize) {
            super(doc, currentCell, windowSize);
        }

        @Override
        protected Predicate<Cell> getNeighborCellPredicate(int currentCellRowIndex, int currentCellColumnIndex) {
            return cell -> cell.getColumnIndex() == currentCellColumnIndex
                    && cell.getRowIndex() < currentCellRowIndex;
        }

        @Override
        protected Comparator<Cell> getCellsComparator() {
            // Reversed so that the row just above comes first and limit keeps the closest rows.
            return Comparator.comparingInt(Cell::getRowIndex).reversed();
        }
    }

    private class CellDownNeighborsFocusElements extends CellNeighborsFocusElements {

        public CellDownNeighborsFocusElements(Document doc, Cell currentCell, int windowSize) {
            super(doc, currentCell, windowSize);
        }

        @Override
        protected Predicate<Cell> getNeighborCellPredicate(int currentCellRowIndex, int currentCellColumnIndex) {
            return cell -> cell.getColumnIndex() == currentCellColumnIndex
                    && cell.getRowIndex() > currentCellRowIndex;
        }

        @Override
        protected Comparator<Cell> getCellsComparator() {
            // Ascending order puts the row just below first.
            return Comparator.comparingInt(Cell::getRowIndex);
        }
    }
}
