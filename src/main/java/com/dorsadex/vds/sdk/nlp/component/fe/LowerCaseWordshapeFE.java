/*
 * Word-shape feature that makes element texts differing only in case, digits or outer whitespace
 * equal.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Emits one feature per element, weight 1.0: "LcWordshape=" followed by the trimmed, lower-cased
 * element text with every digit written as "d", so "Invoice 2019" and "INVOICE 2020" share the
 * feature "LcWordshape=invoice dddd".
 */
@FeatureName(LowerCaseWordshapeFE.FEATURE_NAME)
public class LowerCaseWordshapeFE<FOCUS_T extends Element> implements FeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "LcWordshape";

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T element) {
        // Each digit is replaced one by one, so a number keeps its length: "12.50" becomes
        // "dd.dd". The regex \d covers only the ASCII digits 0 to 9.
        String shape = element.getText().trim().toLowerCase().replaceAll("\\d", "d");
        return Collections.singletonList(new Feature(StringUtils.join(FEATURE_NAME, "=", shape), 1.0));
    }
}
