/*
 * Counts the lines of a cell whose text Utilities.isTextNumber accepts, for the cell or for each
 * focus annotation inside it. onStart counts per cell from the cell-to-line index and stores the
 * count by position. extract reads the count back and drops zeros, and onComplete clears the map.
 * The SDK extract runs the same test over the lines of the element's cell on demand, and both
 * paths emit nothing for a count of 0.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * A feature to capture number of numeric lines in a cell.
 */
@DependsOn({Cell.class, Line.class})
public class NumericLineCountInCellFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    // Numeric-line count per position; zeros are stored here and filtered out in extract.
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public NumericLineCountInCellFE()
    {
        super("NumLineCountInCell");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        Map<Annotation, Collection<? extends Annotation>> cellMap =
                (Map) doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
        {
            CellAnnotation cell = (CellAnnotation) entry.getKey();
            Collection<LineAnnotation> cellLines = (Collection<LineAnnotation>) entry.getValue();

            // Cells with no lines are not skipped; they store 0.
            int numLineCount = getNumLineCount(cellLines);
            // Cell focus types key the count by the cell; others copy it to each focus annotation
            // in the cell, with a later cell replacing an earlier value at a shared position.
            if (CellAnnotation.class.isAssignableFrom(focusClass))
            {
                featureMap.put(Position.of(cell), numLineCount);
            }
            else
            {
                Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                for (Annotation anno : tokens)
                {
                    featureMap.put(Position.of(anno), numLineCount);
                }
            }
        }
    }

    // Tests each line's whole covered text, so a line counts only when isTextNumber accepts it in
    // full. For example, lines "12.50", "Total" and "3" give 2 if the first and last pass.
    public int getNumLineCount(Collection<LineAnnotation> cellLines)
    {
        int count = 0;
        for (LineAnnotation line : cellLines)
        {
            String lineText = line.getCoveredText();
            if (Utilities.isTextNumber(lineText))
            {
                count++;
            }
        }
        return count;
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus)
            throws FeatureExtractorException
    {
        Position pos = Position.of(focus);
        Integer numLineCount = featureMap.get(pos);
        // Zero and a missing entry both yield an empty list.
        if (numLineCount == null || numLineCount == 0)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), numLineCount));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * The same count for the cell of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        Cell cell = FeatureExtractorsUtils.getFocusCell(document, element);
        // A null cell counts as 0.
        long numLineCount = cell == null ? 0 : document.findCovered(Line.class, cell).stream()
                .filter(line -> Utilities.isTextNumber(line.getText()))
                .count();
        // The count goes into the name suffix, with value 1.
        return numLineCount == 0 ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + numLineCount, 1));
    }
}
