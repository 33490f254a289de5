/*
 * Gives each document attribute an indicator feature that names the largest number in its value.
 * The SDK extract filters attributes by excluded name prefixes, pulls digit-group numbers from
 * each non-blank value through Utilities, converts them to doubles and keeps the maximum. The
 * legacy CAS extract hands off to DocumentAttributeFeatureExtractorUtilities.extractLegacy, which
 * rebuilds an SDK document and calls the SDK extract. The @FeatureName value and FEATURE_NAME hold
 * the same string.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;

/**
 * For each valid attribute, emits a 1.0 indicator naming the largest number found in its value.
 */
@FeatureName("DAsLgN")
public class DocumentAttributesLargestNumberFE<F extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "DAsLgN";
    /**
     * Held by reference from the constructor, so the caller's list decides filtering for every
     * call.
     */
    private final List<String> exclusivePrefixes;

    public DocumentAttributesLargestNumberFE(List<String> exclusivePrefixes) {
        super(FEATURE_NAME);
        this.exclusivePrefixes = exclusivePrefixes;
    }

    public Collection<Feature> extract(Document document, F focusElement) {
        // The list is created before the focus check, so a non-Content focus returns this empty,
        // mutable list.
        List<Feature> features = new ArrayList<>();

        if (!(focusElement instanceof Content)) {
            return features;
        }

        // Attributes whose trimmed name starts with an excluded prefix are left out, and the rest
        // keep the order findAll returns.
        final List<DocumentAttribute> validDocAttrs = DocumentAttributeFeatureExtractorUtilities.getDocumentAttributes(document, exclusivePrefixes);

        for (DocumentAttribute validDocAttr : validDocAttrs) {
            String attributeValue = validDocAttr.getValue();
            if (StringUtils.isNotBlank(attributeValue)) {
                // Digit-group matching and conversion are left to Utilities.
                List<String> numberStrings = Utilities.getDigitGroupNumberMatchesInString(attributeValue, false);
                List<Double> numbers = new ArrayList<Double>();

                for (String numberString : numberStrings) {
                    // Each match is converted in turn; equal numbers stay in the list, which does
                    // not change the maximum.
                    double number = Utilities.convertDigitGroupNumberToDouble(numberString);
                    numbers.add(number);
                }

                // A value with no numbers gives no feature for that attribute.
                if (!numbers.isEmpty()) {
                    // Collections.max uses Double natural order: matches that convert to 5, 120
                    // and 7.5 give 120.0.
                    Double max = Collections.max(numbers);

                    // The max is written with Double.toString. For example, a max of 120 on
                    // attribute "amount" gives "DAsLgN_amount_120.0".
                    features.add(new Feature(String.join("_", FEATURE_NAME, validDocAttr.getName(), String.valueOf(max)), 1.0));
                }
            }
        }
        // At most one feature per attribute, so the count never exceeds the number of valid
        // attributes.
        return features;
    }

    /**
     * Legacy entry point, giving features only for the document annotation by running the SDK
     * extract above.
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focus)
            throws FeatureExtractorException {
        return DocumentAttributeFeatureExtractorUtilities.extractLegacy(this, document, focus);
    }
}
