/*
 * Counts the lines in the cell around a focus annotation. The UIMA path builds a position-to-count
 * map in onStart from the cell-to-line index; extract returns the stored count as a numeric
 * feature and onComplete clears the map. The SDK extract counts the lines covered by the element's
 * cell on demand and encodes the count in the feature name. A cell with no lines yields no feature
 * in either path.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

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

@DependsOn({Cell.class, Line.class})
public class LineCountInCellFE <FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>
{
    // Line count per cell position, or per position of a focus annotation inside a cell; every
    // stored value is at least 1, because empty cells are skipped.
    private Map<Position, Integer> featureMap = new TreeMap<>();

    public LineCountInCellFE()
    {
        super("LineCountInCell");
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
            Collection<LineAnnotation> lineAnnos = (Collection<LineAnnotation>) entry.getValue();
            // Skipping empty cells keeps zero counts out of the map, matching the SDK path, which
            // drops a count of 0.
            if (!lineAnnos.isEmpty())
            {
                int count = lineAnnos.size();
                // Cell focus types key the count by the cell; other focus types copy it to each
                // annotation the cell covers, and a later cell overwrites an earlier one at a
                // shared position.
                if (CellAnnotation.class.isAssignableFrom(focusClass))
                {
                    featureMap.put(Position.of(cell), count);
                }
                else
                {
                    Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                    for (Annotation anno : tokens)
                    {
                        featureMap.put(Position.of(anno), count);
                    }
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus)
            throws FeatureExtractorException
    {
        Position pos = Position.of(focus);
        Integer count = featureMap.get(pos);
        // A missing entry means no enclosing cell with lines, so no feature is returned rather
        // than 0.
        if (count == null)
        {
            return Collections.emptyList();
        }
        return Collections.singletonList(new Feature(getName(), count));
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
        // A null cell counts as 0 and so returns nothing.
        int count = cell == null ? 0 : document.findCovered(Line.class, cell).size();
        // The count goes into the name with value 1: a three-line cell gives a feature whose name
        // ends in "=3", so each count becomes a distinct feature.
        return count == 0 ? Collections.emptyList()
                : Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=" + count, 1));
    }
}
