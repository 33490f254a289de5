/*
 * Gives every focus element one feature: value 1 when its trimmed text fully matches a configured
 * regular expression, 0 otherwise. Static factories cover common shapes of uppercase text. The two
 * features are built in onInit, so onInit must run before extract.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

/**
 * This class is a generic feature extractor that compute if an element text match a pattern.
 *
 * @param <FOCUS_ELEMENT> - its a focus element which is extract feature to.
 */
@SuppressWarnings("serial")
public class ElementTextRegexFE<FOCUS_ELEMENT extends Element> implements FeatureExtractor<FOCUS_ELEMENT> {
    private final String featureName;
    private final String coveredTextRegex;

    /**
     * Transient, so onInit rebuilds them instead of their being serialized.
     */
    private transient Feature positiveFeature;
    private transient Feature negativeFeature;

    public ElementTextRegexFE(String featureName, String coveredTextRegex) {
        this.featureName = featureName;
        this.coveredTextRegex = coveredTextRegex;
    }

    @OnInit
    public void onInit() {
        positiveFeature = new Feature(featureName, 1);
        negativeFeature = new Feature(featureName, 0);
    }

    @Override
    public Collection<Feature> extract(Document doc, FOCUS_ELEMENT focusAnnotation) {
        // String.matches needs the whole string to match and compiles the pattern on each call.
        // For example, " AB12 " trims to "AB12", which matches the capital-and-number pattern.
        return Collections.singletonList(focusAnnotation.getText().trim().matches(coveredTextRegex) ? positiveFeature : negativeFeature);
    }

    public static ElementTextRegexFE<Element> isAllTextCapitalizedFE() {
        // Any text with no lowercase ASCII letter matches, so "123" or "-" also count as positive.
        return new ElementTextRegexFE<>("ATC", "[^a-z]+");
    }

    public static ElementTextRegexFE<Element> isCapitalCharAndNumberOnlyFE() {
        // The two lookaheads require at least one digit and one capital letter, so "ABC" and "123"
        // both fail.
        return new ElementTextRegexFE<>("IsCapitalCharAndNumberOnly", "(?=.*\\d)(?=.*[A-Z])[A-Z0-9]+");
    }

    public static ElementTextRegexFE<Element> isCapitalCharOrNumberOrHyphenOnlyFE() {
        // Both the ASCII hyphen and the em dash are accepted.
        return new ElementTextRegexFE<>("IsCapitalCharNumberHyphen", "[A-Z0-9—\\-]+");
    }

    public static ElementTextRegexFE<Element> isCapitalCharOrNumberOrHyphenOrStarOnlyFE() {
        return new ElementTextRegexFE<>("IsCapitalCharNumberHyphenStar", "[A-Z0-9—*\\-]+");
    }

    public static ElementTextRegexFE<Element> isRegexpFE(String regexp) {
        // The regex is part of the feature name, so each pattern yields a distinct feature.
        return new ElementTextRegexFE<>("Regex_" + regexp, regexp);
    }
}
