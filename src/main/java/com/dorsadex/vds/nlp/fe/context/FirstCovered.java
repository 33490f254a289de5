/*
 * A left-to-right context that selects the first annotations of the search type covered by the
 * focus, up to the window size; the minimum window defaults to 0.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public class FirstCovered extends LeftToRightContext {

    public FirstCovered(int maxWindowSize) {
        super(ShortContextName.FIRST_COVERED, 0, maxWindowSize);
    }

    public FirstCovered(int minWindowSize, int maxWindowSize) {
        super(ShortContextName.FIRST_COVERED, minWindowSize, maxWindowSize);
    }

    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation focusAnnotation, Class<T> scope, int size) {
        List<T> actual = document.selectCovered(scope, focusAnnotation);
        // For example, with 5 covered annotations, size 3 gives the first 3 and size 7 gives all
        // 5.
        return actual.subList(0, Math.min(size, actual.size()));
    }
}
