/*
 * Preceding context over table cells: it takes its slots from the cell grid, following each cell's
 * left neighbor link, rather than from text order.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extracts features from the first n horizontal neighbors of a table cell - search only to the left.
 */
public class CellNeighborFirstInRow extends Preceding {

    public CellNeighborFirstInRow(int chunks) {
        super("CNDIR", chunks);
    }

    public CellNeighborFirstInRow(int begin, int end) {
        super("CNDIR", begin, end);
    }

    /**
     * Follows getNeighborLeft at most count times and stops early at the start of the row. The
     * list starts with the nearest cell and may be shorter than count. Any annotation that is not
     * a CellAnnotation raises IllegalArgumentException.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation annotation, Class<T> type, int count) {
        if (annotation instanceof CellAnnotation) {
            List<T> result = new ArrayList<>();
            CellAnnotation cell = ((CellAnnotation) annotation);

            CellAnnotation neighbor = cell.getNeighborLeft();
            for (int i = 0; i < count && neighbor != null; i++, neighbor = neighbor.getNeighborLeft()) {
                result.add((T) neighbor);
            }

            return result;
        }

        throw new IllegalArgumentException();
    }
}
