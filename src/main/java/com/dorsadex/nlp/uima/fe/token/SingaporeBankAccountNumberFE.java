/*
 * Flags a token with the feature "SgBAN" = "1" when, after trimming and dropping hyphens and
 * spaces, it has one of three fixed account-number shapes; otherwise it returns no feature.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@Deprecated
public class SingaporeBankAccountNumberFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "SgBAN";

    public SingaporeBankAccountNumberFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String coveredText = focusAnnotation.getCoveredText();
        String trimmed = coveredText.trim();
        // E.g. "123-456 7890" becomes "1234567890", ten digits, which matches.
        String withoutSeparators = trimmed.replace("-", "").replace(" ", "");

        // The lettered shape is two upper-case letters, four digits, slash, six digits, slash, two
        // upper-case letters; lower-case letters do not match because the text is not case-folded.
        if ((withoutSeparators.matches("(\\d{10})|(\\d{12})|([A-Z]{2}\\d{4}/\\d{6}/[A-Z]{2})"))) {
            Feature feature = new Feature(getName(), "1");
            return Collections.singletonList(feature);
        } else {
            return Collections.emptyList();
        }
    }
}
