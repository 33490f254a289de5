/*
 * Looks up the pages covering the focus element and emits the index of the first one as a single
 * numeric feature. The value, not the feature name, carries the page; an element no page covers
 * gets no feature.
 */
package com.dorsadex.nlp.uima.fe.onlinemodel;

import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Index of the page covering the focus element, as the value of the feature {@code PageNumber}.
 */
@DependsOn(Page.class)
@FeatureName(PageNumberFE.FEATURE_NAME)
public class PageNumberFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "PageNumber";

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        List<Page> pages = document.findCovering(Page.class, element);
        if (pages.isEmpty()) {
            return Collections.emptyList();
        }
        // getPageIndex is used as returned, with no offset added, so the value follows whatever
        // numbering Page uses.
        return Collections.singletonList(new Feature(FEATURE_NAME, pages.get(0).getPageIndex()));
    }
}
