/*
 * For Content focus elements, emits for each non-blank attribute value a feature whose name
 * carries the smallest number found in it. Digit-group matches from Utilities are converted to
 * doubles, the minimum is taken, and it is joined to FEATURE_NAME and the attribute name. Values
 * without matches add nothing. The legacy overload delegates to the shared helper.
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
 * The type Document attributes smallest number FE.
 *
 * @param <F> the type parameter
 */
@FeatureName("DAsSmN")
public class DocumentAttributesSmallestNumberFE<F extends Element> extends BaseFeatureExtractor<Annotation>
        implements FeatureExtractor<F>
{

    /**
     * Passed unchanged to getDocumentAttributes on each extract call.
     */
    private List<String> exclusivePrefixes;

    /**
     * The constant FEATURE_NAME.
     */
    public static final String FEATURE_NAME = "DAsSmN";
    /**
     * Instantiates a new Document attributes smallest number FE.
     *
     * @param exclusivePrefixes the exclusive prefixes
     */
    public DocumentAttributesSmallestNumberFE(List<String> exclusivePrefixes)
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
        for (DocumentAttribute validDocAttr : validDocAttrs)
        {
            String attributeValue = validDocAttr.getValue();
            if (StringUtils.isNotBlank(attributeValue))
            {
                // Only the false flag is passed; the matching rules stay inside Utilities.
                List<String> numberStrings = Utilities.getDigitGroupNumberMatchesInString(attributeValue, false);
                List<Double> numbers = new ArrayList<>();
                for (String numberString : numberStrings)
                {
                    // Converting before comparing matters: as strings "10" would sort before "9",
                    // but as doubles 9.0 is the smaller.
                    double number = Utilities.convertDigitGroupNumberToDouble(numberString);
                    numbers.add(number);
                }

                // Collections.min throws on an empty list, so values without matches are skipped.
                if (!numbers.isEmpty())
                {
                    Double min = Collections.min(numbers);
                    // The value lives in the name with weight 1, so matches converting to 9.0 and
                    // 10.0 on attribute "size" give DAsSmN_size_9.0, because String.valueOf of a
                    // double prints 9.0, not 9.
                    features.add(new Feature(String.join("_", FEATURE_NAME, validDocAttr.getName(), String.valueOf(min)), 1f));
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
