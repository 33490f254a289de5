package com.dorsadex.nlp.uima.util;

import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collections;
import java.util.List;

import javax.validation.constraints.NotNull;

public class ElementExtractorUtil {

    private ElementExtractorUtil() {

    }

    public static <F extends Element, S extends Element> List<F> findAllFocusElements(@NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // If the sentence is itself of the focus type, it is the only result; the unchecked cast
        // relies on this check.
        if (focusClass.isAssignableFrom(sentence.getClass())) {
            return Collections.singletonList((F) sentence);
        }

        return findFocusElementsCoveredOrCoveringByElement(document, focusClass, sentence);
    }

    public static <F extends Element, S extends Element> List<F> findFocusElementsCoveredOrCoveringByElement(
        @NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // Elements inside the sentence are preferred; enclosing elements are returned only when
        // none are inside.
        List<F> elements = document.findCovered(focusClass, sentence);
        if (!elements.isEmpty()) {
            return elements;
        }

        return document.findCovering(focusClass, sentence);
    }

    public static <F extends Element, S extends Element> List<F> findFocusElementsCoveringOrCoveredByElement(
        @NotNull Document document, @NotNull Class<F> focusClass, @NotNull S sentence) {

        // Same as above with the preference reversed: enclosing elements first, covered ones only
        // when none enclose.
        List<F> elements = document.findCovering(focusClass, sentence);
        if (!elements.isEmpty()) {
            return elements;
        }

        return document.findCovered(focusClass, sentence);
    }
}
