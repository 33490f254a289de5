package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Feature extractor that retrieves attribute annotations for neighboring cells {@link CellAnnotation#getNeighborDown()} "down" from
 * annotation context if provided focus annotation is an instance of CellAnnotation.
 *
 */
public class CellNeighborLastInColumn extends Preceding {

    /**
     * Creates an instance of {@link CellNeighborLastInColumn}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     */
    public CellNeighborLastInColumn(int window) {
        super("CNLIC", window);
    }

    /**
     * Creates an instance of {@link CellNeighborLastInColumn}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     * @param offset offset from focus annotation
     */
    public CellNeighborLastInColumn(int window, int offset) {
        super("CNLIC", window, offset);
    }

    /**
     * Walks down from the focus cell for at most spread steps and returns the cells nearest first,
     * so the last element is the farthest one reached.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document doc, Annotation focus, Class<T> annotationType, int spread) {
        // Only cell annotations have neighbors, so any other focus is rejected.
        if (!(focus instanceof CellAnnotation)) {
            throw new IllegalArgumentException();
        }
        List<T> result = new ArrayList<>();
        CellAnnotation cell = ((CellAnnotation) focus).getNeighborDown();

        int c = 0;
        while (c < spread && cell != null) {
            // Appending keeps walk order: with spread 3 and cells A, B, C below, the result is [A,
            // B, C]. The walk stops early at the column's end.
            result.add((T) cell);
            cell = cell.getNeighborDown();
            c++;
        }
        return result;
    }
}
