/*
 * Looks for a parenthesised group at the start and at the end of a cell's trimmed text and, for
 * each one found, emits a feature whose value is the group's inner text passed through
 * Utilities.getX1x2N3Pattern. The two checks are independent, so a cell yields none, one or both
 * features. The two compiled patterns are static and shared by all instances.
 */
package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.google.re2j.Matcher;
import com.google.re2j.Pattern;
import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class ParenthesesX1x2N3AsBeginOrEndFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "PXxNBE";
    /**
     * The suffixes tell the two features apart: PXxNBE_B for the leading group and PXxNBE_E for
     * the trailing one.
     */
    public static final String BEGIN_POSTFIX = "_B";
    public static final String END_POSTFIX = "_E";

    public ParenthesesX1x2N3AsBeginOrEndFE() {
        super(FEATURE_NAME);
    }

    /**
     * Anchored at the start; group 1 runs up to the first ')', so "(ab) cd" gives "ab" and "(a(b)
     * x" gives "a(b".
     */
    private static final Pattern beginPattern = Pattern.compile("^\\s*\\(([^\\)]*?)\\)");
    /**
     * Anchored at the end; group 1 cannot contain '(', so "x (a(b)" gives "b".
     */
    private static final Pattern endPattern = Pattern.compile("\\(([^\\(]*?)\\)\\s*$");

    @Override
    public Collection<Feature> extract(Document aDocument, FOCUS_T aAnnotation) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();
        String text = aAnnotation.getCoveredText().trim();
        // An empty text could match neither pattern, so it returns before any matching is done.
        if (text.length() == 0) {
            return Collections.emptyList();
        }

        Matcher beginMatcher = beginPattern.matcher(text);
        if (beginMatcher.find()) {
            Feature begin = new Feature(getName() + BEGIN_POSTFIX, Utilities.getX1x2N3Pattern(
                    beginMatcher.group(1)));
            features.add(begin);
        }

        Matcher endMatcher = endPattern.matcher(text);
        // A text that is a single group, such as "(12)", matches both patterns and yields both
        // features.
        if (endMatcher.find()) {
            Feature end =
                    new Feature(getName() + END_POSTFIX, Utilities.getX1x2N3Pattern(endMatcher.group(1)));
            features.add(end);
        }
        return features;
    }
}
