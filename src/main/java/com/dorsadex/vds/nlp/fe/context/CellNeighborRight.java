package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Feature extractor that retrieves attribute annotations for neighboring cells {@link CellAnnotation#getNeighborRight()} "right" from
 * annotation context if provided focus annotation is an instance of CellAnnotation.
 *
 */
public class CellNeighborRight extends Preceding {

    /**
     * Creates an instance of {@link CellNeighborRight}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     */
    public CellNeighborRight(int window) {
        super("CNR", window);
    }

    /**
     * Creates an instance of {@link CellNeighborRight}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     * @param offset offset from focus annotation
     */
    public CellNeighborRight(int window, int offset) {
        super("CNR", window, offset);
    }

    /**
     * Walks right from the focus cell for at most spread steps and returns the cells farthest
     * first. The focus cell itself is never included.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document doc, Annotation focus, Class<T> annotationType, int spread) {
        // Only cell annotations have neighbors, so any other focus is rejected.
        if (!(focus instanceof CellAnnotation)) {
            throw new IllegalArgumentException();
        }
        List<T> result = new ArrayList<>();
        CellAnnotation cell = ((CellAnnotation) focus).getNeighborRight();

        int c = 0;
        while (c < spread && cell != null) {
            // Prepending reverses the walk: with spread 3 and cells A, B, C to the right, the
            // result is [C, B, A]. The walk stops early at the row's end.
            result.add(0, (T) cell);
            cell = cell.getNeighborRight();
            c++;
        }
        return result;
    }
}
