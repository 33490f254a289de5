/*
 * Turns each occurrence of a listed punctuation or symbol character in an annotation's or
 * element's trimmed text into its own feature, so a character seen twice yields two features. init
 * turns the configured char array into a lookup set, and both extract methods read that set, so
 * init (directly or through onInit) has to run before any extraction. The cleartk path puts the
 * character in the feature value; the SDK path puts it in the feature name with a weight of 1.0.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@FeatureName(SpecialCharFE.FEATURE_NAME)
public class SpecialCharFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    /**
     * Used by the no-argument constructor and by getSpecialChars; it holds the em dash as well as
     * the ASCII hyphen.
     */
    private static final char[] DEFAULT_SPECIAL_CHARS = new char[]{
            '-', '—', '/', '_', ',', '.', '|', ':', '~', ';', '\'', '!', '@', '=', '[',
            ']', '\\', '#', '$', '%', '^', '&', '*', '+', '{', '}', '"', '(', ')', '<', '>', '`', '?'};

    protected static final String FEATURE_NAME = "special_char";
    private final char[] specialChars;
    private Set<Character> specialCharsSet;

    public SpecialCharFE() {
        this(DEFAULT_SPECIAL_CHARS);
    }

    public SpecialCharFE(char[] specialChars) {
        super(FEATURE_NAME);
        this.specialChars = specialChars;
    }

    @Override
    public void init(Map<String, String> params) {
        // The set is rebuilt on every call. params are not read, so only the constructor's array
        // decides its contents, and repeated chars in that array collapse into one entry.
        this.specialCharsSet = new HashSet<>();
        for (char c : specialChars) {
            specialCharsSet.add(c);
        }
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T annotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        // Trimming drops only leading and trailing whitespace, so inner characters still count:
        // for "a--b" the loop emits two features, both with value "-".
        String s = annotation.getCoveredText().trim();
        for (char c : s.toCharArray()) {
            if (specialCharsSet.contains(c)) {
                features.add(new Feature(getName(), String.valueOf(c)));
            }
        }
        return features;
    }

    /**
     * Returns a new mutable set built from the default list only, whatever array an instance was
     * given.
     */
    public static Set<Character> getSpecialChars() {
        Set<Character> set = new HashSet<>();
        for (char c : DEFAULT_SPECIAL_CHARS) {
            set.add(c);
        }
        return set;
    }

    @OnInit
    public void onInit() {
        // Lets the SDK lifecycle build the lookup set that the SDK extract below depends on.
        init(Collections.emptyMap());
    }

    /**
     * SDK form: one feature per special character, the character in the name, e.g. "special_char=-".
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        for (char c : element.getText().trim().toCharArray()) {
            if (specialCharsSet.contains(c)) {
                features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "=" + c, 1.0));
            }
        }
        return features;
    }
}
