/*
 * Gives each focus annotation five pixel features taken from the first line of its enclosing cell:
 * baseline, left, right, top and bottom. onStart walks each cell together with its lines once per
 * document. It fills featureMap with the first line's box, keyed by the cell's position when the
 * focus type is a cell type, and otherwise by the position of each focus annotation inside the
 * cell. extract only reads that map and onComplete empties it, so onStart has to run for a
 * document before extract is called on it.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class FirstLineRectangleFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
{
    /**
     * Maps positions to the first-line box of their cell; it is filled in onStart, read in extract
     * and cleared in onComplete. The TreeMap needs Position to be comparable, and a later put for
     * the same position replaces the earlier value, so an annotation reached from two cells keeps
     * the box of the cell visited last.
     */
    private Map<Position, Coordinates> featureMap = new TreeMap<>();

    public FirstLineRectangleFE()
    {
        super("FirstLineRect_");
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        Map<Annotation, Collection<? extends Annotation>> cellMap = doc.indexCovered(CellAnnotation.class, LineAnnotation.class);
        for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
        {
            CellAnnotation cell = (CellAnnotation) entry.getKey();
            Collection<LineAnnotation> lineAnnos = (Collection<LineAnnotation>) entry.getValue();
            // Cells with no lines get no entry, so the annotations inside them yield no features.
            if (!lineAnnos.isEmpty())
            {
                // The first line is the first element in the iteration order of the collection the
                // index returned; the null default applies only if that element is itself null,
                // which the next check guards.
                LineAnnotation firstLine = Iterables.getFirst(lineAnnos, null);
                if (firstLine != null)
                {
                    Coordinates coords = new Coordinates(firstLine.getBaseline(), firstLine.getPixelLeft(),
                            firstLine.getPixelRight(), firstLine.getPixelTop(), firstLine.getPixelBottom());
                    // A cell focus type stores one entry for the cell; any other focus type stores
                    // the same box under every focus annotation the cell covers.
                    if (CellAnnotation.class.isAssignableFrom(focusClass))
                    {
                        featureMap.put(Position.of(cell), coords);
                    }
                    else
                    {
                        Collection<? extends Annotation> tokens = doc.selectCovered(focusClass, entry.getKey());
                        for (Annotation anno : tokens)
                        {
                            featureMap.put(Position.of(anno), coords);
                        }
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
        Coordinates coords = featureMap.get(pos);
        // An annotation without an entry (no enclosing cell with lines, or onStart not run for
        // this document) produces an empty list rather than zero values.
        if (coords == null)
        {
            return Collections.emptyList();
        }

        List<Feature> featureList = new ArrayList<>();
        featureList.add(new Feature(getName() + "Base", coords.baseline));
        featureList.add(new Feature(getName() + "Left", coords.left));
        featureList.add(new Feature(getName() + "Right", coords.right));
        featureList.add(new Feature(getName() + "Top", coords.top));
        featureList.add(new Feature(getName() + "Bottom", coords.bottom));

        return featureList;
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * Immutable holder for one line's pixel values, shared by all annotations of the same cell.
     */
    static class Coordinates
    {
        final int baseline;
        final int left;
        final int right;
        final int top;
        final int bottom;

        Coordinates(int baseline, int left, int right, int top, int bottom)
        {
            this.baseline = baseline;
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }
}
