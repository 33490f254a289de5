/*
 * Position feature: extract resolves the focus-class element for any element, finds the first
 * search element covering it, and reports where the focus sits in the list of focus-class elements
 * covered by that search element.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Index of the focus-class element among the focus-class elements of its covering search element, as the feature
 * {@code <F_CLASS_NAME>_posIn_<S_CLASS_NAME>}. The focus-class element is the element itself when it is of that class,
 * else the first one covering it, else the first one inside it. Only the first covering search element is used.
 * No feature when either is not found.
 */
public class PositionInCoveringFE<F extends Element, S extends Element> implements FeatureExtractor<Element> {

    private static final String FEATURE_NAME = "posIn";

    private final Class<F> focusClass;
    private final Class<S> searchClass;
    private final String name;

    public PositionInCoveringFE(Class<F> focusClass, Class<S> searchClass) {
        this.focusClass = focusClass;
        this.searchClass = searchClass;
        // Built once. For example, focus class Token and search class Line give
        // "Token_posIn_Line".
        this.name = String.join("_", focusClass.getSimpleName(), FEATURE_NAME, searchClass.getSimpleName());
    }

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        // A covering focus-class element is preferred over one inside the element.
        F focus = focusClass.isInstance(element) ? focusClass.cast(element) : first(document.findCovering(focusClass, element));
        if (focus == null) {
            focus = first(document.findCovered(focusClass, element));
        }
        // Covering is checked against the resolved focus, not against the original element.
        S search = focus == null ? null : first(document.findCovering(searchClass, focus));
        if (search == null) {
            return Collections.emptyList();
        }
        // Zero-based position in the order findCovered returns; for example, the third token of a
        // line gets 2.
        int index = document.findCovered(focusClass, search).indexOf(focus);
        return Collections.singletonList(new Feature(name, index));
    }

    private static <T> T first(List<T> elements) {
        return elements.isEmpty() ? null : elements.get(0);
    }
}
