/*
 * Returns a line's left edge as a fraction of the page width, e.g. page pixels 100 to 1100 and
 * line left 350 give 250 / 1000 = 0.25; zero width yields NaN or infinity.
 */
package com.dorsadex.nlp.uima.fe.ocr;

import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.nlp.uima.types.PageAnnotation;

/**
 * Left margin index extractor.
 */
public class LeftMarginExtractor extends FeatureValueExtractor {

    public static final String NAME = "leftMargin";

    public LeftMarginExtractor() {
        super(NAME);
    }

    @Override
    public double extract(LineAnnotation line, PageAnnotation page) {
        int pageWidth = page.getPixelRight() - page.getPixelLeft();
        int lineOffset = line.getPixelLeft() - page.getPixelLeft();

        return (double) lineOffset / pageWidth;
    }
}
