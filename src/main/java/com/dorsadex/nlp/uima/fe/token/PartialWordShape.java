/*
 * Reduces a token's lower-cased text to a coarse shape: whole-token integers, money amounts,
 * floats, dates and times become tags such as "<integer>" or "<time>", and any other text passes
 * through lower-cased. The static pattern method does the work and can be called on its own;
 * extract only wraps its result in a "WordOrForm" feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.util.RegexpUtils;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Partial word shape.
 */
public class PartialWordShape<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "WordOrForm";

    private static final String timeRe = "^(?i:[QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?(?:[aApPxX][mMnN]?|[mMnN]))$";
    private static final String timeRangeRe1 = "^(?i:(?:[QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?)\\s?[-~ ]\\s?(?:[QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?) *(?:[aApPxX][mMnN]?|[mMnN]))$";
    private static final String timeRangeRe2 = "^(?i:(?:[QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?) *(?:[aApnNPxX][nNmM]?|[nNmM])(?: *[-~] *)(?:[QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?) *(?:[aApPxX][nNmM]?|[nNmM]))$";

    private static final String timeRangeRE11s = "([QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9]){0,2})" +
            "\\s?[–~ -]\\s?" +
            "([QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9]){0,2}) *([aApPxX][mM]?|[mMnN])";

    private static final String timeRangeRE22s = "([QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?) *(" +
            "[aAnNpPxX][mMnN]?|[mM])(?: *[–~-] *)([QGOIl01]?[QGOIl0-9](?::?[QGOIl012345]?[QGOIl0-9])?)" +
            " *([aApPxX][mMnN]?|[mMnN])";

    public PartialWordShape() {
        super(FEATURE_NAME);
    }


    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {

        String text = focusAnnotation.getCoveredText();

        Feature feature = new Feature(FEATURE_NAME, pattern(text));

        return Collections.singletonList(feature);
    }

    public static String pattern(String text) {

        text = text.toLowerCase();

        // Each step is anchored at both ends, so it either replaces the whole string with a tag or
        // leaves it alone; tags start with "<", which no later pattern accepts, so the first match
        // wins.
        text = RegexpUtils.replaceAll(text, "^[0-9]+(,[0-9]{3})*$", "<integer>");

        // Money runs before float, so "12.50" or "$1,200.00" becomes "<money1>" while "12.5"
        // becomes "<float>".
        text = RegexpUtils.replaceAll(text, "^[$]?[0-9]+(,[0-9]{3})*[.][0-9][0-9]$", "<money1>");
        text = RegexpUtils.replaceAll(text,"^[0-9]+(,[0-9]{3})*[.][0-9]+$", "<float>");

        text = RegexpUtils.replaceAll(text, "^[0-9]{2}/[0-9]{2}/[0-9]{2}$", "<date>");
        text = RegexpUtils.replaceAll(text, "^[0-9]{2}/[0-9]{2}/(19|20)[0-9]{2}$", "<date>");
        text = RegexpUtils.replaceAll(text, "^[0-9]{2}[.][0-9]{2}[.][0-9]{2}$", "<date>");
        text = RegexpUtils.replaceAll(text, "^[0-9]{2}[.][0-9]{2}[.](19|20)[0-9]{2}$", "<date>");
        text = RegexpUtils.replaceAll(text, "^[0-9]{2}-[0-9]{2}-[0-9]{2}$", "<date>");
        text = RegexpUtils.replaceAll(text, "^(19|20)[0-9]{2}-[0-9]{2}-[0-9]{2}$", "<date>");

        // Integers were tagged already, so a bare "12" never reaches these rules; "9-11am" fails
        // the single-time rule and becomes "<time>" through the first range rule.
        text = RegexpUtils.replaceAll(text, timeRe, "<time>");
        text = RegexpUtils.replaceAll(text, timeRangeRe1, "<time>");
        text = RegexpUtils.replaceAll(text, timeRangeRe2, "<time>");

        return text;
    }



}
