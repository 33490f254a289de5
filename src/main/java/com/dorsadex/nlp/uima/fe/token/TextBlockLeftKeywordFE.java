/*
 * Emits one fixed feature when any configured keyword occurs in the text of a block that
 * TextBlockFinder's getLeft returns for the focus block, and no feature otherwise.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.TextBlockFinder;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.cleartk.ml.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TextBlockLeftKeywordFE  extends BaseFeatureExtractor<TextBlockAnnotation> {
    private final static Logger logger = LoggerFactory.getLogger(TextBlockLeftKeywordFE.class);

    private final Set<String> keywords;

    public TextBlockLeftKeywordFE(String name, Set<String> keywords) {
        super(name);
        this.keywords = keywords;
    }

    @Override
    public Collection<Feature> extract(Document document, TextBlockAnnotation focusAnnotation) throws FeatureExtractorException {
        TextBlockFinder textBlockFinder = new TextBlockFinder(document.getJCas(), focusAnnotation);
        try {
            // The search stops at the first block that holds any keyword, so one feature is
            // emitted however many blocks or keywords match.
            for (TextBlockAnnotation block : textBlockFinder.getLeft(100)) {
                String text = block.getCoveredText().toLowerCase();
                for (String keyword : keywords) {
                    // This is a case-insensitive plain substring test with no word boundary, so a
                    // keyword "tax" also matches "syntax".
                    if (text.contains(keyword.toLowerCase())) {
                        return Collections.singletonList(new Feature(Feature.createName(getName(), "lft", "1")));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure while finding or reading blocks is logged and treated as no match, so
            // the caller gets an empty list and no exception.
            logger.error("Error during feature extraction", e);
        }
        return Collections.emptyList();
    }
}
