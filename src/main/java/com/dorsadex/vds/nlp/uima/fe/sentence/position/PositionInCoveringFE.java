/*
 * Finds where the focus element falls among its siblings inside each covering element of
 * searchClass. onStart must run before extract, because it records the focus class used to list
 * those siblings. For each covering element, extract lists the covered elements of that class and
 * emits one position feature and one size feature. The feature names say "cell" whatever
 * searchClass is.
 */
package com.dorsadex.vds.nlp.uima.fe.sentence.position;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Position of the focus element among the focus elements of each covering element of the search class:
 * {@code pos_in_cell_begin|middle|end} and {@code cell_size_single|many}, each with value 1.
 */
@FeatureName(PositionInCoveringFE.FEATURE_NAME)
public class PositionInCoveringFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "PinC";
    private static final String FEATURE_POSITION_IN_CELL = "pos_in_cell_";
    private static final String FEATURE_CELL_SIZE = "cell_size_";

    private final Class<? extends Element> searchClass;
    /**
     * Set per document by onStart and shared by every later extract call on this instance. It is
     * null until onStart first runs.
     */
    private Class<? extends Element> focusClass;

    public PositionInCoveringFE(Class<? extends Element> searchClass) {
        this.searchClass = searchClass;
    }

    @OnDocumentStart
    public void onStart(Document document, Class<? extends Element> focusClass) {
        this.focusClass = focusClass;
    }

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        List<Feature> result = new ArrayList<>();
        for (Element covering : document.findCovering(searchClass, element)) {
            List<? extends Element> covered = document.findCovered(focusClass, covering);
            // indexOf compares with equals and returns -1 when the element is not among the
            // covered focus-class elements.
            int index = covered.indexOf(element);
            // A lone element counts as begin; one missing from the list counts as middle.
            String position = index == 0 ? "begin" : index < covered.size() - 1 ? "middle" : "end";
            // With three covered elements, index 0 gives begin, 1 gives middle and 2 gives end. A
            // single element gives begin together with size single.
            result.add(new Feature(FEATURE_POSITION_IN_CELL + position, 1D));
            // Each covering element adds its own pair, and duplicates are kept. For example, two
            // nested covering elements in which the element is first both add pos_in_cell_begin.
            result.add(new Feature(FEATURE_CELL_SIZE + (covered.size() > 1 ? "many" : "single"), 1D));
        }
        return result;
    }
}
