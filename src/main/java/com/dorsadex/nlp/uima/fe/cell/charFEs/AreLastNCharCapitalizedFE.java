/*
 * Marks a cell whose trailing slice of trimmed text, cut by
 * ExtractorsUtil.getLastNCharIncludingSelf with the configured count, holds only upper-case
 * letters. The UIMA and SDK extract methods run the same check and each emits one binary feature
 * or nothing.
 */
package com.dorsadex.nlp.uima.fe.cell.charFEs;

import com.dorsadex.nlp.uima.util.ExtractorsUtil;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class AreLastNCharCapitalizedFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "ALNChC";

    private final int numOfChars;

    public AreLastNCharCapitalizedFE(int n) {
        // The count is part of the feature name, e.g. ALNChC_3 for n = 3, so extractors with
        // different counts give distinct features.
        super(String.format("%s_%s", FEATURE_NAME, n));
        numOfChars = n;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // Trimming first means trailing spaces do not count toward the slice.
        String text = annotation.getCoveredText().trim();
        String lastNCharIncludingSelf = ExtractorsUtil.getLastNCharIncludingSelf(text, numOfChars);
        // StringUtils.isAllUpperCase is false for an empty slice and for any digit, space or
        // punctuation, so "X9" or "" gives no feature.
        if (StringUtils.isAllUpperCase(lastNCharIncludingSelf)) {
            return Collections.singletonList(new Feature(getName(), "1"));
        }
        return Collections.emptyList();
    }

    /**
     * The same check over the text of an SDK element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        String slice = ExtractorsUtil.getLastNCharIncludingSelf(element.getText().trim(), numOfChars);
        // SDK form of the same result: the name carries "=1" and the weight is 1.
        return StringUtils.isAllUpperCase(slice) ? Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(getName() + "=1", 1)) : Collections.emptyList();
    }
}
