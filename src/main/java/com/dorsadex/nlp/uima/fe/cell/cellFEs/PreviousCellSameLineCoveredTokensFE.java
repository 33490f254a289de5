/*
 * Emits, for a focus annotation, the texts of the tokens on the matching line of the nearest
 * non-blank cell to its left, each as a binary feature. On the UIMA path, onStart precomputes
 * these token sets for the whole document into featureMap keyed by position, extract only looks
 * them up, and onComplete clears the map. onStart must therefore run on a document before extract
 * is called for it. Lines are matched by their order inside each cell, so the first line of a cell
 * pairs with the first line of its left neighbour, and so on. The SDK extract computes the same
 * result per element and does not touch featureMap.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

@DependsOn({Cell.class, Table.class, Line.class, com.dorsadex.vds.sdk.api.nlp.model.Token.class})
public class PreviousCellSameLineCoveredTokensFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "PCSLCT";

    // The value sets may be shared by several keys, because the same left-line set is stored for
    // every focus annotation on one line.
    private Map<Position, Set<String>> featureMap = new TreeMap<>();

    public PreviousCellSameLineCoveredTokensFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusType) {
        super.onStart(doc, focusType);

        // Maps each cell to the lines it covers; the same map is used again below to fetch the
        // lines of the left neighbour.
        Map<CellAnnotation, Collection<LineAnnotation>> cellLines =
                doc.<CellAnnotation, LineAnnotation>indexCovered(CellAnnotation.class, LineAnnotation.class);
        for (final Map.Entry<CellAnnotation, Collection<LineAnnotation>> entry : cellLines.entrySet()) {
            // search left side nearest non-empty cell
            CellAnnotation cell = entry.getKey();
            CellAnnotation cellInitial = cell;
            CellAnnotation cellLeft = findNonBlankNeighborLeft(cellInitial);

            // A cell with no non-blank cell to its left gets no entries, so its annotations get no
            // features.
            if (cellLeft == null) {
                continue;
            }

            Iterator<LineAnnotation> lines = entry.getValue().iterator();
            Iterator<LineAnnotation> linesLeft = cellLines.get(cellLeft).iterator();
            // Pairing stops at the shorter cell: if the cell has three lines and its left
            // neighbour two, the third line gets nothing.
            while (linesLeft.hasNext() && lines.hasNext()) {
                LineAnnotation leftLine = linesLeft.next();
                LineAnnotation currentLine = lines.next();

                Set<String> values = getCoveredTokenTexts(leftLine);
                // When the focus type is a line type, the line itself is the key; otherwise every
                // focus annotation covered by that line is keyed with the same token set.
                if (LineAnnotation.class.isAssignableFrom(focusType)) {
                    featureMap.put(Position.of(currentLine), values);
                } else {
                    for (FOCUS_T line : doc.selectCovered(focusType, currentLine)) {
                        // A later put for the same position replaces the earlier value.
                        featureMap.put(Position.of(line), values);
                    }
                }
            }
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clearing drops the per-document state, so the next document's onStart begins from an
        // empty map.
        featureMap.clear();
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T ann) throws FeatureExtractorException {
        // An annotation whose position was never stored, for example one in a cell with no left
        // neighbour, gets an empty list.
        Set<String> values = featureMap.get(Position.of(ann));
        if (values == null) {
            return Collections.emptyList();
        }
        // Each token text becomes a feature named from the extractor name and the text, with value
        // "1"; the set already holds each text once.
        return values.stream()
                .map(value -> new Feature(Feature.createName(getName(), value), "1"))
                .collect(Collectors.toList());
    }

    private static CellAnnotation findNonBlankNeighborLeft(CellAnnotation cellInitial) {
        CellAnnotation cellLeft = cellInitial.getNeighborLeft();
        // Walks left past cells whose text is null, empty or whitespace only, and returns null
        // when the row runs out.
        while ((cellLeft != null) && (!StringUtils.isNotBlank(cellLeft.getCoveredText()))) {
            cellLeft = cellLeft.getNeighborLeft();
        }
        return cellLeft;
    }

    private static Set<String> getCoveredTokenTexts(LineAnnotation line) {
        // Texts are trimmed and collected into a set, so repeated tokens such as two "$" collapse
        // into one feature.
        return JCasUtil.selectCovered(Token.class, line).stream()
                        .map(t -> t.getCoveredText().trim())
                        .collect(Collectors.toSet());
    }

    /**
     * The same features for an SDK element: the line of its cell that holds it is paired with the
     * line at the same index in the nearest non-blank cell on the left in the same row.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        if (cell == null) {
            return Collections.emptyList();
        }
        // The left cell comes from ElementExtractorUtil rather than from the neighbour links used
        // in onStart; null means no features.
        Cell cellLeft = ElementExtractorUtil.findPreviousNonBlankElement(document, cell);
        if (cellLeft == null) {
            return Collections.emptyList();
        }
        List<Line> lines = document.findCovered(Line.class, cell);
        List<Line> linesLeft = document.findCovered(Line.class, cellLeft);
        // Same index pairing as onStart, bounded by the shorter of the two line lists.
        for (int i = 0; i < Math.min(lines.size(), linesLeft.size()); i++) {
            Line line = lines.get(i);
            // Only a cell line that fully contains the element is used, and the first one found
            // returns at once; an element spanning two lines matches none.
            if (line.getBegin() <= element.getBegin() && element.getEnd() <= line.getEnd()) {
                // distinct takes the place of the set used on the UIMA path; each name gets "=1"
                // appended and weight 1.
                return document.findCovered(com.dorsadex.vds.sdk.api.nlp.model.Token.class, linesLeft.get(i)).stream()
                        .map(token -> token.getText().trim())
                        .distinct()
                        .map(text -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(Feature.createName(getName(), text) + "=1", 1))
                        .collect(Collectors.toList());
            }
        }
        return Collections.emptyList();
    }
}
