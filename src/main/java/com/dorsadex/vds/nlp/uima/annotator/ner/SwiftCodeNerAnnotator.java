/*
 * Tags SWIFT codes found by a regular expression, dropping any match listed in a bundled
 * blacklist. The blacklist is read and lowercased once when the class loads. The constructor
 * passes the pattern and search options to the regex base annotator. createElement checks each
 * match against the blacklist before passing it on.
 */
package com.dorsadex.vds.nlp.uima.annotator.ner;

import com.google.common.base.Charsets;
import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.util.Iso31661;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.annotator.PatternType;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SwiftCodeNerAnnotator extends BaseRegexNerAnnotator {

    public static final String MENTION_TYPE = "swiftCodeRegex";
    // SWIFT codes are matched in two layouts:
    // 1) in one piece, 8 or 11 characters
    // 2) on a line of their own, as two-character groups with an optional three-character branch code
    public static final String REGEXP =
            "(?s:(?:^|\\s)([A-Z]{6}[A-Z0-9]{2} *(?:[A-Z0-9]{3})?)(?:$|\\s))" +
                    "|(?m:^\\s*([A-Z]{2}\\s*[A-Z]{2}\\s*[A-Z]{2}\\s*[A-Z0-9]{2}(?:\\s*[A-Z0-9]{3})?)\\s*$)";

    private static final String SWIFT_BLACK_LIST_NAME = "/dictionary/swift_blacklist.txt";
    private static final Set<String> swiftBlackList = Sets.newHashSet();
    private static final Logger logger = LoggerFactory.getLogger(Iso31661.class);

    static {
        // The path is absolute, so it resolves from the classpath root; an IOException is logged
        // and rethrown as SdkException, which fails class initialization.
        final BufferedReader br = new BufferedReader(new InputStreamReader(Iso31661.class
                .getResourceAsStream(SWIFT_BLACK_LIST_NAME), Charsets.UTF_8));
        try {
            String line;
            while ((line = br.readLine()) != null) {
                // Entries are stored lowercased so the lookup in createElement ignores case.
                swiftBlackList.add(line.toLowerCase());
            }
        } catch (IOException e) {
            logger.warn("Error reading resource" + SWIFT_BLACK_LIST_NAME, e);
            throw new SdkException(e);
        }
    }

    public SwiftCodeNerAnnotator() {
        this(MENTION_TYPE);
    }

    public SwiftCodeNerAnnotator(String mentionType) {
        super(mentionType);
        regex = REGEXP;
        useWholeMatch = false;
        // These fields configure the base annotator, with RE2J chosen as the pattern engine.
        mandatorySearch = true;
        patternType = PatternType.RE2J;
    }

    @Override
    protected void createElement(Document sourceDocument, BaseNerAnnotator.ElementDTO element, String mentionType) {
        // A match is dropped when its lowercased text, inner spaces included, equals a blacklist
        // line.
        if (!swiftBlackList.contains(element.getText().toLowerCase())) {
            super.createElement(sourceDocument, element, mentionType);
        }
    }

    /**
     * Overridden only to narrow the return type, so chained setter calls keep this class's type.
     */
    @Override
    public SwiftCodeNerAnnotator setUseWholeMatch(boolean useWholeMatch) {
        return (SwiftCodeNerAnnotator)super.setUseWholeMatch(useWholeMatch);
    }

    @Override
    public SwiftCodeNerAnnotator setMandatorySearch(boolean mandatorySearch) {
        return (SwiftCodeNerAnnotator)super.setMandatorySearch(mandatorySearch);
    }
}
