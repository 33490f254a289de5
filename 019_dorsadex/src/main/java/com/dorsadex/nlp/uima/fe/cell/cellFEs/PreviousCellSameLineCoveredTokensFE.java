package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.token.type.Token;

/**
 * For each cell, pairs its lines in order with the lines of the nearest non-blank cell to its
 * left. The left line's token texts are stored against the current line, or against every focus
 * annotation that line covers.
 */
public class PreviousCellSameLineCoveredTokensFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "PCSLCT";

    /**
     * Filled per document in onStart and emptied in onComplete; a later put for the same position
     * replaces an earlier one.
     */
    private Map<Position, Set<String>> featureMap = new TreeMap<>();

    public PreviousCellSameLineCoveredTokensFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusType) {
        super.onStart(doc, focusType);

        Map<CellAnnotation, Collection<LineAnnotation>> cellLines =
                doc.<CellAnnotation, LineAnnotation>indexCovered(CellAnnotation.class, LineAnnotation.class);
        for (final Map.Entry<CellAnnotation, Collection<LineAnnotation>> entry : cellLines.entrySet()) {
            // search left side nearest non-empty cell
            CellAnnotation cell = entry.getKey();
            CellAnnotation cellInitial = cell;
            CellAnnotation cellLeft = findNonBlankNeighborLeft(cellInitial);

            // A cell with no non-blank cell to its left produces no entries.
            if (cellLeft == null) {
                continue;
            }

            Iterator<LineAnnotation> lines = entry.getValue().iterator();
            Iterator<LineAnnotation> linesLeft = cellLines.get(cellLeft).iterator();
            // Pairing stops at the shorter of the two line lists, so extra lines in either cell
            // get no feature.
            while (linesLeft.hasNext() && lines.hasNext()) {
                LineAnnotation leftLine = linesLeft.next();
                LineAnnotation currentLine = lines.next();

                Set<String> values = getCoveredTokenTexts(leftLine);
                // For a line focus type the line itself is the key; otherwise every covered focus
                // annotation shares the same value set.
                if (LineAnnotation.class.isAssignableFrom(focusType)) {
                    featureMap.put(Position.of(currentLine), values);
                } else {
                    for (FOCUS_T line : doc.selectCovered(focusType, currentLine)) {
                        featureMap.put(Position.of(line), values);
                    }
                }
            }
        }
    }

    @Override
    public void onComplete() {
        super.onComplete();
        // Clearing stops positions from one document answering lookups in the next.
        featureMap.clear();
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T ann) throws FeatureExtractorException {
        Set<String> values = featureMap.get(Position.of(ann));
        if (values == null) {
            return Collections.emptyList();
        }
        return values.stream()
                .map(value -> new Feature(Feature.createName(getName(), value), "1"))
                .collect(Collectors.toList());
    }

    private static CellAnnotation findNonBlankNeighborLeft(CellAnnotation cellInitial) {
        CellAnnotation cellLeft = cellInitial.getNeighborLeft();
        // Skips left neighbours whose text is null, empty or whitespace; returns null when no such
        // neighbour remains.
        while ((cellLeft != null) && (!StringUtils.isNotBlank(cellLeft.getCoveredText()))) {
            cellLeft = cellLeft.getNeighborLeft();
        }
        return cellLeft;
    }

    /**
     * Texts are trimmed and collected into a set, so a repeated token yields one feature.
     */
    private static Set<String> getCoveredTokenTexts(LineAnnotation line) {
        return JCasUtil.selectCovered(Token.class, line).stream()
                        .map(t -> t.getCoveredText().trim())
                        .collect(Collectors.toSet());
    }
}
