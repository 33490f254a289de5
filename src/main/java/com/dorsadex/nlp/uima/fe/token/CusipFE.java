/*
 * Flags each focus element whose text is a valid CUSIP, using the commons-validator check-digit
 * routine. At document start every focus element of the document gets a cached value-1 or value-0
 * feature. extract only looks that cache up, and onDocumentComplete clears it. onInit must run
 * before the first document so that the map exists.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.validator.routines.checkdigit.CUSIPCheckDigit;

@SuppressWarnings("serial")
@FeatureName(CusipFE.FEATURE_NAME)
public class CusipFE<T extends Element> implements FeatureExtractor<T> {

    public static final String FEATURE_NAME = "CUSIP";
    /**
     * Hyphens are the only separator stripped before validation.
     */
    private static final String CUSIP_SEPARATOR_REGEX = "[-]";
    private static int CUSIP_LENGTH = 9;

    private transient Map<T, Feature> focusedElementsFeatures;

    @OnInit
    public void onInit() {
        focusedElementsFeatures = new HashMap<>();
    }

    @OnDocumentStart
    public void onDocumentStart(Document doc, Class<T> focusAnnotation) {
        Collection<T> elements = doc.findAll(focusAnnotation);
        elements.forEach(elementToCompare -> {
            String text = elementToCompare.getText();
            double value = isValidCusip(text) ? 1.0 : 0.0;
            focusedElementsFeatures.put(elementToCompare, new Feature(FEATURE_NAME, value));
        });
    }

    @Override
    public Collection<Feature> extract(Document doc, T focusAnnotation) {
        // Elements not found at document start get no feature.
        return focusedElementsFeatures.containsKey(focusAnnotation)
                ? Collections.singletonList(focusedElementsFeatures.get(focusAnnotation))
                : Collections.emptyList();
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        focusedElementsFeatures.clear();
    }

    private static boolean isValidCusip(String text) {
        CUSIPCheckDigit checkDigit = new CUSIPCheckDigit();
        // Text of exactly nine characters is validated as given. Otherwise hyphens are removed and
        // the result must be nine characters long; for example an 11-character text with two
        // hyphens shrinks to 9.
        if (text.length() == CUSIP_LENGTH) {
            return checkDigit.isValid(text);
        }
        if (text.replaceAll(CUSIP_SEPARATOR_REGEX, "").length() == CUSIP_LENGTH) {
            return checkDigit.isValid(text.replaceAll(CUSIP_SEPARATOR_REGEX, ""));
        }
        return false;
    }
}
