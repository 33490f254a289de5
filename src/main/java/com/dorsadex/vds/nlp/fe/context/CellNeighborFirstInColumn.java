/*
 * Preceding context over table cells: it takes its slots from the cell grid, following each cell's
 * upward neighbor link, rather than from text order.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Extracts features from the first n vertical neighbors of a table cell - search only upwards.
 */
public class CellNeighborFirstInColumn extends Preceding {
    public CellNeighborFirstInColumn(int chunks) {
        super("CNFIC", chunks);
    }

    public CellNeighborFirstInColumn(int begin, int end) {
        super("CNFIC", begin, end);
    }

    /**
     * Follows getNeighborUp at most count times and stops early at the top of the column. The list
     * starts with the nearest cell and may be shorter than count. Any annotation that is not a
     * CellAnnotation raises IllegalArgumentException.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation annotation, Class<T> type, int count) {
        if (annotation instanceof CellAnnotation) {
            List<T> result = new ArrayList<>();
            CellAnnotation cell = ((CellAnnotation) annotation);

            CellAnnotation neighbor = cell.getNeighborUp();
            for (int i = 0; i < count && neighbor != null; i++, neighbor = neighbor.getNeighborUp()) {
                result.add((T) neighbor);
            }

            return result;
        }

        throw new IllegalArgumentException();
    }
}
