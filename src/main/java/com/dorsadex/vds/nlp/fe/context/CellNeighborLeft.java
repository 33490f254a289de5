package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Feature extractor that retrieves attribute annotations for neighboring cells {@link CellAnnotation#getNeighborLeft()} "left" from
 * annotation context if provided focus annotation is an instance of CellAnnotation.
 *
 */
public class CellNeighborLeft extends Preceding {

    /**
     * Creates an instance of {@link CellNeighborLeft}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     */
    public CellNeighborLeft(int window) {
        super("CNL", window);
    }

    /**
     * Creates an instance of {@link CellNeighborLeft}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     * @param offset offset from focus annotation
     */
    public CellNeighborLeft(int window, int offset) {
        super("CNL", window, offset);
    }

    /**
     * Walks left from the focus cell for at most spread steps and returns the cells farthest
     * first. The focus cell itself is never included.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document doc, Annotation focus, Class<T> annotationType, int spread) {
        // Only cell annotations have neighbors, so any other focus is rejected.
        if (!(focus instanceof CellAnnotation)) {
            throw new IllegalArgumentException();
        }
        List<T> result = new ArrayList<>();
        CellAnnotation cell = ((CellAnnotation) focus).getNeighborLeft();

        int c = 0;
        while (c < spread && cell != null) {
            // Prepending reverses the walk: with spread 3 and cells A, B, C to the left, the
            // result is [C, B, A]. The walk stops early at the row's start.
            result.add(0, (T) cell);
            cell = cell.getNeighborLeft();
            c++;
        }
        return result;
    }
}
