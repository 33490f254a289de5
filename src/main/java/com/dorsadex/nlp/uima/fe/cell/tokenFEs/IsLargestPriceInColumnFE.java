/*
 * Marks a price as the largest in its table column, meaning no price in any cell of the column is
 * strictly greater. Ties therefore all get the feature. The UIMA path computes every answer up
 * front in onStart: it indexes each cell's mentions, walks neighbour links up and down the column,
 * and stores "1" per Position in featureMap. extract then only looks positions up, and onComplete
 * clears the map, so onStart must run before extract for each document. The SDK path computes the
 * answer on each call, from the cell's column index within the first covering table, using the
 * indexes registered in onInit.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsLargestPriceInColumnFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "IsLargestPriceInColumn";

    /**
     * Only "1" values are stored, keyed by the Position of a cell or of a focus annotation inside
     * one. A missing key means no feature.
     */
    private Map<Position, String> featureMap = new TreeMap<>();

    /**
     * Every cell mapped to the mentions it covers, filled in onStart. isLargestInColumn reads it
     * for each cell it walks to.
     */
    private Map<CellAnnotation, Collection<NamedEntityMention>> cellsMap;

    public IsLargestPriceInColumnFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);

        cellsMap = document.indexCovered(CellAnnotation.class, NamedEntityMention.class);

        for (Map.Entry<CellAnnotation, Collection<NamedEntityMention>> cellEntry : cellsMap.entrySet()) {
            CellAnnotation cell = cellEntry.getKey();

            Collection<NamedEntityMention> mentions = cellEntry.getValue();
            Collection<NamedEntityMention> numbers = mentions.stream()
                    .filter(annotation -> annotation.getMentionType().equalsIgnoreCase("price"))
                    .collect(Collectors.toList());

            if (numbers.isEmpty()) { continue; }

            // For a cell focus, the cell is judged by its first price mention. Later prices in the
            // same cell are not tested.
            if (CellAnnotation.class.isAssignableFrom(focusClass)) {
                numbers.stream().findFirst()
                        .filter(price -> isLargestInColumn(cell, price))
                        .ifPresent(price -> featureMap.put(Position.of(cell), "1"));

            } else {
                // For any other focus type, each focus annotation inside the cell is judged by the
                // first price that lies fully within its begin and end offsets.
                List<? extends Annotation> annotations = (List<? extends Annotation>)
                        document.selectCovered(focusClass, cell);
                for (Annotation annotation : annotations) {
                    numbers.stream()
                            .filter(n ->
                                    n.getBegin() >= annotation.getBegin()
                                            && n.getEnd() <= annotation.getEnd())
                            .findFirst()
                            .filter(price -> isLargestInColumn(cell, price))
                            .ifPresent(n -> featureMap.put(Position.of(annotation), "1"));
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String value = featureMap.get(Position.of(focusAnnotation));
        if (value != null) {
            return Collections.singletonList(new Feature(getName(), value));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns true only when the price parses and no cell from this one upward, or from the one
     * below it downward, holds a parseable price strictly greater. For a column of 10, 25 and 25,
     * both 25 cells pass and the 10 fails.
     */
    private boolean isLargestInColumn(final CellAnnotation cell, final NamedEntityMention number) {
        Optional<Double> price = parsePriceOptional(number.getCoveredText());
        if (!price.isPresent() || cell == null) {
            return false;
        }

        // The upward walk starts at the cell itself, so a larger second price in the same cell
        // also fails the check.
        CellAnnotation curr = cell;
        while (curr != null) {
            Collection<NamedEntityMention> abovePrices = cellsMap.get(curr);
            Optional<NamedEntityMention> highestPriceAbove = abovePrices.stream()
                    .filter(p -> p.getMentionType().equalsIgnoreCase("price"))
                    .filter(p -> isPriceAbove(p, price.get()))
                    .findFirst();
            if (highestPriceAbove.isPresent()) {
                return false;
            }
            curr = curr.getNeighborUp();
        }

        if (cell.getNeighborDown() != null) {
            curr = cell.getNeighborDown();
            while (curr != null) {
                Collection<NamedEntityMention> belowPrices = cellsMap.get(curr);
                Optional<NamedEntityMention> highestPriceBelow = belowPrices.stream()
                        .filter(p -> p.getMentionType().equalsIgnoreCase("price"))
                        .filter(p -> isPriceAbove(p, price.get()))
                        .findFirst();
                if (highestPriceBelow.isPresent()) {
                    return false;
                }
                curr = curr.getNeighborDown();
            }
        }

        return true;
    }

    private static Optional<Double> parsePriceOptional(String text) {
        return Optional.ofNullable(Utilities.parsePrice(text));
    }

    /**
     * Other prices that do not parse are passed over rather than counted as larger.
     */
    private boolean isPriceAbove(final NamedEntityMention upperPrice, final Double thresholdValue) {
        Optional<Double> other = parsePriceOptional(upperPrice.getCoveredText());
        return other.isPresent() && other.get() > thresholdValue;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Positions from one document are dropped here, so they cannot match annotations of the
        // next.
        featureMap.clear();
    }

    /**
     * Registers the cache relations that the SDK extract queries: focus and cell in both
     * directions, entities within cells, cells within tables, and tables covering cells.
     */
    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        cache.bidirectional(focusClass, Cell.class);
        cache.covered(NamedEntity.class, Cell.class);
        cache.covered(Cell.class, Table.class);
        cache.covering(Table.class, Cell.class);
    }

    /**
     * The SDK form: a cell is judged by its first price, any other focus element by the first
     * price inside it; the price must not be exceeded by any price in the cells of the same table
     * column, the cell itself included.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(final com.dorsadex.vds.sdk.api.nlp.model.Document document, final Element element) {
        List<Cell> cells = element instanceof Cell ? Collections.singletonList((Cell) element) : document.findCovering(Cell.class, element);
        if (cells.isEmpty()) {
            return Collections.emptyList();
        }
        Cell cell = cells.get(0);
        // The price is the first covered "price" entity. If its text does not parse, the focus
        // gets nothing, even when later prices would parse.
        Optional<Double> price = document.findCovered(NamedEntity.class, element).stream()
                .filter(ner -> "price".equalsIgnoreCase(ner.getType()))
                .findFirst()
                .flatMap(ner -> parsePriceOptional(ner.getText()));
        List<Table> tables = document.findCovering(Table.class, cell);
        if (!price.isPresent() || tables.isEmpty()) {
            return Collections.emptyList();
        }
        // Only the first covering table is searched, and cells are matched by equal column index.
        // A focus priced 40 in a column holding 40 and 35 passes, while one holding 45 fails.
        boolean largest = document.findCovered(Cell.class, tables.get(0)).stream()
                .filter(columnCell -> columnCell.getColumnIndex() == cell.getColumnIndex())
                .flatMap(columnCell -> document.findCovered(NamedEntity.class, columnCell).stream())
                .filter(ner -> "price".equalsIgnoreCase(ner.getType()))
                .map(ner -> parsePriceOptional(ner.getText()))
                .noneMatch(other -> other.isPresent() && other.get() > price.get());
        if (!largest) {
            return Collections.emptyList();
        }
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName(), 1.0));
    }
}
