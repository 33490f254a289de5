/*
 * Scans text one character at a time and emits a feature for each character found in a set of
 * currency symbols, named by appending that character to the base name. The same scan serves two
 * extraction APIs. The UIMA one returns ClearTK features with the string value "1", and the SDK
 * one returns features with the number 1.0.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Sets;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Checks if annotation has currency characters. Generates a single feature for each currency symbol found.
 * By default a fixed list of currency symbols is handled.
 */
@FeatureName(CurrencyCharFE.FEATURE_NAME)
public class CurrencyCharFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "CurCh";
    private final Set<Character> currencyChars;

    /**
     * The default set holds thirty characters; the other constructor lets callers supply their own
     * set.
     */
    public CurrencyCharFE() {
        this(Sets.newHashSet('$', '\u060b', '\u0e3f', '\u20b5', '\u00a2', '\u20a1', '\u20ab', '\u058f', '\u20ac', '\u0192',
                '\u20b2', '\u20b4', '\u20ad', '\u20be', '\u00a3', '\u20a4', '\u20ba', '\u20bc', '\u20a6', '\u20a8',
                '\u20b1', '\u17db', '\u20bd', '\u20b9', '\u20aa', '\u09f3', '\u20b8', '\u20ae', '\u20a9', '\u00a5'));
    }

    public CurrencyCharFE(Set<Character> currencyChars) {
        super(FEATURE_NAME);
        // The given set is kept by reference, not copied, so later changes to it change what is
        // matched.
        this.currencyChars = currencyChars;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        final List<Feature> features = new ArrayList<>();
        String text = annotation.getCoveredText();
        // Matches are not deduplicated, so "$5 to $9" yields two features, both named CurCh$.
        for (char ch : text.toCharArray()) {
            if (currencyChars.contains(ch)) {
                features.add(new Feature(getName() + String.valueOf(ch), "1"));
            }
        }
        return features;
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        final List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        for (char ch : element.getText().toCharArray()) {
            if (currencyChars.contains(ch)) {
                features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + ch, 1.0));
            }
        }
        return features;
    }
}
