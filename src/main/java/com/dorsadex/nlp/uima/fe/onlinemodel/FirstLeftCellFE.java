/*
 * Resolves the focus element to its first cell and asks
 * ElementExtractorUtil.findPreviousNonBlankElement for that cell's neighbor. When one comes back,
 * it emits an indicator feature named after the neighbor's trimmed, lower-cased text.
 */
package com.dorsadex.nlp.uima.fe.onlinemodel;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Table;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Text of the first non-blank cell on the left of the focus element's cell, in the same table row:
 * {@code FirstLeftCell_<lower cased text>} with value 1.
 */
@DependsOn({Table.class, Cell.class})
@FeatureName(FirstLeftCellFE.FEATURE_NAME)
public class FirstLeftCellFE implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "FirstLeftCell";

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        List<Cell> cells = ElementExtractorUtil.findAllFocusElements(document, Cell.class, element);
        // The ternary avoids calling cells.get(0) on an empty list. An element with no cell and a
        // cell with no left neighbor both end as null here.
        Cell leftCell = cells.isEmpty() ? null : ElementExtractorUtil.findPreviousNonBlankElement(document, cells.get(0));
        if (leftCell == null) {
            return Collections.emptyList();
        }
        // Trimming and lower-casing make " Total " and "TOTAL" produce the same feature,
        // FirstLeftCell_total.
        return Collections.singletonList(new Feature(FEATURE_NAME + "_" + leftCell.getText().trim().toLowerCase(), 1D));
    }
}
