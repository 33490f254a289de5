/*
 * Counts how often the trimmed, lower-cased text of each focus element occurs in the document's
 * text, normalized the same way. Each focus element whose text occurs at least once gets a feature
 * whose name includes that text and whose value is the count. onStart must run before extract, and
 * the map is rebuilt for each document.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

@FeatureName(ElementValueRepeatedInDocumentFE.FEATURE_NAME)
public class ElementValueRepeatedInDocumentFE<F extends Element> implements FeatureExtractor<F> {
    public static final String FEATURE_NAME = "CAARIDOC";

    /**
     * Maps normalized element text to the number of occurrences found in the document. It is
     * replaced at every onStart.
     */
    private Object2IntMap<String> elements;

    @OnDocumentStart
    public void onStart(Document document, Class<F> focusClass) {
        elements = new Object2IntOpenHashMap<>();
        String docText = documentText(document);
        document.findAll(focusClass).forEach(focus -> {
            String text = elementText(focus);
            // A stored zero cannot be told apart from a missing key, so texts that matched nothing
            // are counted again each time they appear.
            int count = elements.getOrDefault(text, 0);
            if (count == 0) {
                // Counts non-overlapping substring matches: "ab" in "ab abc" gives 2. It returns 0
                // for a null or empty text, so such elements never get a feature.
                elements.put(text, StringUtils.countMatches(docText, text));
            }
        });
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        String text = elementText(element);
        int repeated = elements.getOrDefault(text, 0);
        // Zero covers both texts never counted and texts with no match. In either case no feature
        // is produced.
        if (repeated == 0) {
            return Collections.emptyList();
        }
        // For text "total" found 3 times, this gives the feature "CAARIDOC_total" with value 3.
        return Collections.singletonList(new Feature(new StringBuilder(FEATURE_NAME).append("_").append(text).toString(), repeated));
    }

    @OnDocumentComplete
    public void onComplete() {
        elements.clear();
    }


    private String documentText(Document document) {
        return normalize(document.getText());
    }

    private String elementText(F element) {
        return normalize(element.getText());
    }

    private static String normalize(String text) {
        // Trims before lower-casing, using the default locale. A null is passed through unchanged.
        return text == null ? null : text.trim().toLowerCase();
    }
}
