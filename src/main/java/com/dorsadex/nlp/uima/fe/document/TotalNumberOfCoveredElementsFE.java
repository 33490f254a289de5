/*
 * Counts the elements of one configured class that the document reports as covered by the focus
 * element. It emits that count as one numeric feature, whose name is fixed at construction from
 * the counted class.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * SDK form of {@link TotalNumberOfCoveredAnnotationsFE}: the number of elements of the counted class covered by the
 * element (the document content for classification), e.g. "TotalNumberOfCoveredElementsInDocument_Table" = 2. No
 * covered element gives no feature.
 */
@FeatureName(TotalNumberOfCoveredElementsFE.FEATURE_NAME)
public class TotalNumberOfCoveredElementsFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "TotalNumberOfCoveredElementsInDocument";

    private final Class<? extends Element> countedClass;
    private final String featureName;

    public TotalNumberOfCoveredElementsFE(Class<? extends Element> countedClass) {
        this.countedClass = countedClass;
        // Built once per instance. For countedClass Table, the name is
        // TotalNumberOfCoveredElementsInDocument_Table; only the simple name is used, so the
        // package never appears in the feature name.
        this.featureName = String.join("_", FEATURE_NAME, countedClass.getSimpleName());
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // Only the size of the covered list matters; the covered elements themselves are not
        // inspected.
        int count = document.findCovered(countedClass, element).size();
        return count > 0 ? Collections.singletonList(new Feature(featureName, count)) : Collections.emptyList();
    }
}
