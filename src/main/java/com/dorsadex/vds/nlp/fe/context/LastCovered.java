/*
 * A right-to-left context that selects the last annotations of the search type covered by the
 * focus, up to the window size; the minimum window defaults to 0.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.Document;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

public class LastCovered extends RightToLeftContext {

    public LastCovered(int maxWindowSize) {
        super(ShortContextName.LAST_COVERED, 0, maxWindowSize);
    }

    public LastCovered(int minWindowSize, int maxWindowSize) {
        super(ShortContextName.LAST_COVERED, minWindowSize, maxWindowSize);
    }

    @Override
    protected <T extends Annotation> List<T> select(Document document, Annotation focusAnnotation, Class<T> scope, int size) {
        List<T> actual = document.selectCovered(scope, focusAnnotation);
        // For example, with 5 covered annotations, size 2 gives indices 3 and 4, while size 7
        // clamps the start to 0 and gives all 5.
        return actual.subList(Math.max(actual.size() - size, 0), actual.size());
    }
}
