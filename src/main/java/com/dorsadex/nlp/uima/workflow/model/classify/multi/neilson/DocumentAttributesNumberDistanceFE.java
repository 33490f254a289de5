/*
 * For Content focus elements, computes for each non-blank attribute value the spread between its
 * largest and smallest number and emits it as a feature name. Digit-group matches come from
 * Utilities and are converted to doubles, then max minus min is appended to the attribute name.
 * Attributes with no matches are skipped. The legacy overload delegates to the shared helper.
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

@FeatureName("DAsNDt")
public class DocumentAttributesNumberDistanceFE<F extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<F>
{
    /**
     * The constant FEATURE_NAME.
     */
    public static final String FEATURE_NAME = "DAsNDt";
    /**
     * Handed to getDocumentAttributes on each extract call.
     */
    private final List<String> exclusivePrefixes;


    /**
     * Instantiates a new Document attributes number distance FE.
     *
     * @param exclusivePrefixes the exclusive prefixes
     */
    public DocumentAttributesNumberDistanceFE(List<String> exclusivePrefixes)
    {
        super(FEATURE_NAME);
        this.exclusivePrefixes = exclusivePrefixes;
    }

    @Override
    public Collection<Feature> extract(Document document, F focusElement)
    {
        List<Feature> features = new ArrayList<>();
        // Other focus elements get an empty mutable list.
        if (!(focusElement instanceof Content))
        {
            return features;
        }
        List<DocumentAttribute> validDocAttrs = DocumentAttributeFeatureExtractorUtilities.getDocumentAttributes(document, exclusivePrefixes);

        // Each attribute is handled on its own; its numbers are never compared with another
        // attribute's.
        for (DocumentAttribute validDocAttr : validDocAttrs)
        {
            String attributeValue = validDocAttr.getValue();
            if (StringUtils.isNotBlank(attributeValue))
            {
                // Each match is converted separately, so the min and max below compare numeric
                // values, not strings.
                List<String> numberStrings = Utilities.getDigitGroupNumberMatchesInString(attributeValue, false);
                List<Double> numbers = new ArrayList<>();
                for (String numberString : numberStrings)
                {
                    double number = Utilities.convertDigitGroupNumberToDouble(numberString);
                    numbers.add(number);
                }

                // Collections.max and min throw on an empty list, hence this check.
                if (!numbers.isEmpty())
                {
                    Double max = Collections.max(numbers);
                    Double min = Collections.min(numbers);

                    // If the matches convert to 3.0 and 10.0 for attribute "size", the name is
                    // DAsNDt_size_7.0; a single number always gives a spread of 0.0.
                    features.add(new Feature(String.join("_", FEATURE_NAME, validDocAttr.getName(), String.valueOf(max - min)), 1f));
                }
            }
        }
        return features;
    }

    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focus)
            throws FeatureExtractorException {
        // Older-API entry point, delegating to the shared helper.
        return DocumentAttributeFeatureExtractorUtilities.extractLegacy(this, document, focus);
    }
}
