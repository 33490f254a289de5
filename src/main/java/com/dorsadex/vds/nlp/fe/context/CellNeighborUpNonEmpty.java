package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Feature extractor that retrieves attribute annotations for neighboring cells {@link CellAnnotation#getNeighborUp()} from
 * annotation context if provided focus annotation is an instance of CellAnnotation. Empty cells are skipped.
 *
 */
public class CellNeighborUpNonEmpty extends Preceding {

    /**
     * Creates an instance of {@link CellNeighborUpNonEmpty}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     */
    public CellNeighborUpNonEmpty(int window) {
        super("CNUNE", window);
    }

    /**
     * Creates an instance of {@link CellNeighborUpNonEmpty}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     * @param offset offset from focus annotation
     */
    public CellNeighborUpNonEmpty(int window, int offset) {
        super("CNUNE", window, offset);
    }

    /**
     * Walks up from the focus cell for at most spread steps and keeps only cells whose document
     * text is not empty, farthest first.
     */
    @Override
    protected <T extends Annotation> List<T> select(Document doc, Annotation focus, Class<T> annotationType, int spread) {
        // Only cell annotations have neighbors, so any other focus is rejected.
        if (!(focus instanceof CellAnnotation)) {
            throw new IllegalArgumentException();
        }
        List<T> result = new ArrayList<>();
        CellAnnotation cell = ((CellAnnotation) focus).getNeighborUp();

        final String documentText = doc.getText();
        int c = 0;
        // c counts every visited cell, including empty ones. With spread 3 and cells A, B, C above
        // where B is empty, the result is [C, A].
        while (c < spread && cell != null) {
            if (!TextUtils.isEmptyTextBetweenIndexes(documentText, cell.getBegin(), cell.getEnd())) {
                result.add(0, (T) cell);
            }
            cell = cell.getNeighborUp();
            c++;

        }
        return result;
    }
}
