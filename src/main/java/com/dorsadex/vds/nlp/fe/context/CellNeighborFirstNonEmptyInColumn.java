package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.nlp.uima.types.CellAnnotation;
import com.dorsadex.nlp.uima.util.TextUtils;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Feature extractor that retrieves attribute annotations for neighboring cells {@link CellAnnotation#getNeighborUp()} steering "up" from
 * annotation context if provided focus annotation is an instance of CellAnnotation. Empty cells are skipped.
 *
 */
public class CellNeighborFirstNonEmptyInColumn extends Preceding {

    /**
     * Creates an instance of {@link CellNeighborFirstNonEmptyInColumn}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     */
    public CellNeighborFirstNonEmptyInColumn(int window) {
        super("CNFIC", window);
    }

    /**
     * Creates an instance of {@link CellNeighborFirstNonEmptyInColumn}
     *
     * @param window how many cells to create features for (in addition to window of each previous)
     * @param offset offset from focus annotation
     */
    public CellNeighborFirstNonEmptyInColumn(int window, int offset) {
        super("CNFIC", window, offset);
    }

    /**
     * Walks up from the focus cell for at most spread steps and keeps non-empty cells nearest
     * first, so index 0 is the first non-empty cell above.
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
        // Empty cells still use up a step. With spread 3 and cells A, B, C above where A is empty,
        // the result is [B, C]. If nothing is found, the list is empty.
        while (c < spread && cell != null) {
            if (!TextUtils.isEmptyTextBetweenIndexes(documentText, cell.getBegin(), cell.getEnd())) {
                result.add((T) cell);
            }
            cell = cell.getNeighborUp();
            c++;
        }
        return result;
    }
}
