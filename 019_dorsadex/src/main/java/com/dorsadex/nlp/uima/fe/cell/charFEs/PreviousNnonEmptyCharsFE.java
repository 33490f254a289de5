package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.util.FeatureExtractorsUtils;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class PreviousNnonEmptyCharsFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    public static final String FEATURE_NAME = "PNnECh";
    private final int numOfChars;

    private String documentText;

    public PreviousNnonEmptyCharsFE(int n) {
        super(String.format("%s_%s", FEATURE_NAME, n));
        numOfChars = n;
    }

    @Override
    public Collection<Feature> extract(Document aDocument, FOCUS_T aAnnotation) throws FeatureExtractorException {
        // A window of zero or negative length yields nothing.
        if (numOfChars <= 0) {
            return Collections.emptyList();
        }

        String text = aDocument.getText();
        int begin = aAnnotation.getBegin();
        // Nothing precedes offset 0.
        if (begin == 0) {
            return Collections.emptyList();
        }

        int previousNonEmptyCharInd = FeatureExtractorsUtils.getIndexOfPreviousNonEmptyChar(text, begin);
        // A negative index means no non-empty char was found before the annotation.
        if (previousNonEmptyCharInd < 0) {
            return Collections.emptyList();
        }
        // The window ends at the previous non-empty char, inclusive, and spans up to n chars; a
        // char at 9 with n = 3 takes chars 7 to 9.
        int end = previousNonEmptyCharInd + 1;
        int start = end - numOfChars;
        // Clipped to the start of the text when fewer than n chars precede; trimming drops leading
        // whitespace inside the window.
        String previousNnonEmptyCharInd = (start > 0)
                ? text.substring(start, end).trim()
                : text.substring(0, end).trim();
        if (StringUtils.isBlank(previousNnonEmptyCharInd)) {
            return Collections.emptyList();
        }
        Feature id = new Feature(getName(), previousNnonEmptyCharInd);
        return Collections.singletonList(id);
    }
}
