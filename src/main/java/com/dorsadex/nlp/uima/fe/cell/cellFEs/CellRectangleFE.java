/*
 * Gives each focus annotation four pixel features: the upper-left and lower-right corners of its
 * cell. When the focus type is a cell type, extract reads the corners straight from the focus and
 * onStart builds nothing. For any other focus type, onStart maps the position of each focus
 * annotation within each cell to that cell's Rectangle, and extract looks it up. onComplete clears
 * the map, so for non-cell focus types onStart has to run for each document before extract.
 */
package com.dorsadex.nlp.uima.fe.cell.cellFEs;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CellRectangleFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
{
    /**
     * Passed to the base class; ULX, ULY, LRX and LRY are appended to the extractor name to form
     * the four feature names.
     */
    public static final String FEATURE_NAME = "CRect_";
    public static final String ULX = "ULX";
    public static final String ULY = "ULY";
    public static final String LRX = "LRX";
    public static final String LRY = "LRY";

    /**
     * Filled only for non-cell focus types; a position inside two cells keeps the rectangle of the
     * cell visited last, because put overwrites.
     */
    private Map<Position, Rectangle> featureMap = new TreeMap<>();

    public CellRectangleFE()
    {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document doc, Class<FOCUS_T> focusClass)
    {
        super.onStart(doc, focusClass);
        // Cell foci need no index, since extract takes their corners from the focus itself.
        if (!CellAnnotation.class.isAssignableFrom(focusClass))
        {
            // The raw Map cast lets the index result, keyed by cell with the focus annotations
            // inside it, be used under the wildcard type.
            Map<Annotation, Collection<? extends Annotation>> cellMap = (Map) doc.indexCovered(CellAnnotation.class, focusClass);
            for (Map.Entry<Annotation, Collection<? extends Annotation>> entry : cellMap.entrySet())
            {
                CellAnnotation cell = (CellAnnotation) entry.getKey();

                int ulx = cell.getPixelUpperLeftX();
                int uly = cell.getPixelUpperLeftY();
                int lrx = cell.getPixelLowerRightX();
                int lry = cell.getPixelLowerRightY();

                // One Rectangle per cell is shared by all the annotations it holds.
                Rectangle rect = new Rectangle(ulx, uly, lrx, lry);
                for (Annotation anno : entry.getValue())
                {
                    featureMap.put(Position.of(anno), rect);
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_T focus)
            throws FeatureExtractorException
    {
        List<Feature> featureList = new ArrayList<>();
        // Tests the runtime type of the focus, so a cell reaching here reads its own corners even
        // though onStart stored nothing for it.
        if (focus instanceof CellAnnotation)
        {
            CellAnnotation cell = (CellAnnotation) focus;
            addCornerFeatures(featureList, cell.getPixelUpperLeftX(), cell.getPixelUpperLeftY(),
                    cell.getPixelLowerRightX(), cell.getPixelLowerRightY());
        }
        else
        {
            Rectangle rect = featureMap.get(Position.of(focus));
            // A missing rectangle means the annotation lay in no cell; the result is then an empty
            // list, not zeros.
            if (rect != null)
            {
                addCornerFeatures(featureList, rect.upperLeftX, rect.upperLeftY, rect.lowerRightX, rect.lowerRightY);
            }
        }
        return featureList;
    }

    /**
     * Adds the corners in a fixed order: upper-left X and Y, then lower-right X and Y. For
     * example, a cell from (10, 20) to (110, 60) yields ULX 10, ULY 20, LRX 110 and LRY 60.
     */
    private void addCornerFeatures(List<Feature> featureList, int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY)
    {
        featureList.add(new Feature(getName() + ULX, upperLeftX));
        featureList.add(new Feature(getName() + ULY, upperLeftY));
        featureList.add(new Feature(getName() + LRX, lowerRightX));
        featureList.add(new Feature(getName() + LRY, lowerRightY));
    }

    @Override
    public void onComplete()
    {
        super.onComplete();

        featureMap.clear();
    }

    /**
     * Immutable holder for one cell's corners.
     */
    static class Rectangle
    {
        final int upperLeftX;
        final int upperLeftY;
        final int lowerRightX;
        final int lowerRightY;

        Rectangle(int upperLeftX, int upperLeftY, int lowerRightX, int lowerRightY)
        {
            this.upperLeftX = upperLeftX;
            this.upperLeftY = upperLeftY;
            this.lowerRightX = lowerRightX;
            this.lowerRightY = lowerRightY;
        }
    }
}
