/*
 * Detects IBAN mentions with a regex that starts with an ISO 3166-1 alpha-2 country code and is
 * run on the RE2J engine. Every match has its whitespace removed before it is checked. A match
 * that passes IbanUtils.validateIBAN gets the configured mention type, one that passes only the
 * length check gets "iban_broken", and any other match creates no element.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.dorsadex.nlp.uima.util.IbanUtils;
import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternType;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

import org.apache.commons.lang3.StringUtils;

public class IbanNerAnnotator extends BaseRegexNerAnnotator {

    public static final String MENTION_TYPE = "iban";
    public static final String MENTION_TYPE_BROKEN = "iban_broken";

    public IbanNerAnnotator() {
        this(MENTION_TYPE);
    }

    public IbanNerAnnotator(String mentionType) {
        super(mentionType);
        String allowedCountryCodes = "(?:" + StringUtils.join(Iso31661.getAlpha2Codes(), "|") + ")";
        // Each repeated group may start with up to two space-led runs of 2 to 4 letters and must
        // then contain at least one digit, so spaced forms such as "DE89 3704" are covered.
        String pattern = "(?:" + allowedCountryCodes + ")(?:(?: *[a-zA-Z]{2,4}){0,2} *[a-zA-Z]*\\d[a-zA-Z\\d]*)+";
        regex = "(?m)\\b(" + pattern + ")\\b";
        useWholeMatch = false;
        patternType = PatternType.RE2J;
    }

    @Override
    protected void createElement(Document document, BaseNerAnnotator.ElementDTO elementDTO, String mentionType) {
        String text = elementDTO.getText().replaceAll("\\s+", "");
        if (IbanUtils.validateIBAN(text)) {
            super.createElement(document, elementDTO, mentionType);
        } else if (IbanUtils.validateIBANlength(text)) {
            super.createElement(document, elementDTO, MENTION_TYPE_BROKEN);
        }
    }

    /**
     * This covariant override keeps chained setter calls typed as IbanNerAnnotator;
     * setMandatorySearch below does the same.
     */
    @Override
    public IbanNerAnnotator setUseWholeMatch(boolean useWholeMatch) {
        return (IbanNerAnnotator) super.setUseWholeMatch(useWholeMatch);
    }

    @Override
    public IbanNerAnnotator setMandatorySearch(boolean mandatorySearch) {
        return (IbanNerAnnotator) super.setMandatorySearch(mandatorySearch);
    }

}
