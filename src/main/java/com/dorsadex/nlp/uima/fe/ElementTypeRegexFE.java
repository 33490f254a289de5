/*
 * Marks focus elements that belong to search elements whose text matches a regular expression. At
 * document start it tests every search element and records a shared one-feature list for each
 * focus element linked to a match. Extract only looks up that record, and document completion
 * clears it, so each instance handles one document at a time through init, start, extracts and
 * complete.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Feature Extractor to check if a element matches a regex.
 */
@FeatureName("ElementPattern")
public class ElementTypeRegexFE<SEARCH extends Element, FOCUS extends Element> implements FeatureExtractor<FOCUS> {

    public static final String FEATURE_NAME = "ElementPattern";

    private String featureName;
    private Pattern pattern;
    private Class<SEARCH> searchClass;

    /**
     * Per-document lookup from a focus element to its features, keyed by the elements' equals and
     * hashCode.
     */
    private Map<FOCUS, List<Feature>> featureMap = new HashMap<>();

    public ElementTypeRegexFE(String featureName, Pattern pattern, Class<SEARCH> searchClass) {
        this.featureName = featureName;
        this.pattern = pattern;
        this.searchClass = searchClass;
    }

    @OnInit
    public void init(CacheBuilder builder, Class<FOCUS> focusClass) {
        // Registers a two-way link between the focus and search types with the cache builder
        // before any document is processed.
        builder.bidirectional(focusClass, searchClass);
    }

    @OnDocumentStart
    public void onStart(Document document, Class<FOCUS> focusClass) {

        Collection<SEARCH> searchElements = document.findAll(searchClass);
        String fName = buildFeatureName();
        // One feature instance, with value 1.0, is shared by every match.
        Feature feature = new Feature(fName, 1.0);

        searchElements.forEach(el -> {
            // find accepts a match anywhere in the trimmed text, not only a match of the whole
            // text.
            if (pattern.matcher(trimmedText(el)).find()) {
                List<Feature> feats = Collections.singletonList(feature);
                //TODO should we replicate this feature to all subElements instead? Like tokens for lines?
                ElementExtractorUtil.findAllFocusElements(document, focusClass, el)
                        .forEach(e -> featureMap.put(e, feats));
            }
        });
    }

    private String buildFeatureName() {
        // The parts are joined with no separator, so "Date" gives "ElementPatternDate".
        return StringUtils.join(new String[]{FEATURE_NAME, featureName});
    }

    private static String trimmedText(Element el) {
        return el.getText().trim();
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS focus) {
        // Focus elements not linked to any match get no features.
        return featureMap.getOrDefault(focus, Collections.emptyList());
    }

    @OnDocumentComplete
    public void complete() {
        featureMap.clear();
    }

}
