/*
 * For Content focus elements, turns each non-blank attribute value into a count feature. The
 * number of digit groups that Utilities reports in the value becomes part of the feature name, and
 * each attribute with a positive count gets one weight-1 feature. The legacy extract overload
 * routes the older API call through the shared helper.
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
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;

@FeatureName("DAsNC")
public class DocumentAttributesNumberCountFE<F extends Element> extends BaseFeatureExtractor<Annotation>
        implements FeatureExtractor<F>
{

    /**
     * The constant FEATURE_NAME.
     */
    public static final String FEATURE_NAME = "DAsNC";
    /**
     * Passed as is to getDocumentAttributes on each call.
     */
    private List<String> exclusivePrefixes;

    /**
     * Instantiates a new Document attributes number count FE.
     *
     * @param exclusivePrefixes the exclusive prefixes
     */
    public DocumentAttributesNumberCountFE(List<String> exclusivePrefixes)
    {
        super(FEATURE_NAME);
        this.exclusivePrefixes = exclusivePrefixes;
    }

    @Override
    public Collection<Feature> extract(Document document, F focusElement)
    {
        List<Feature> features = new ArrayList<>();
        // Non-Content focus elements get an empty, mutable list.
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
                // The false flag is forwarded unchanged to the utility.
                int count = Utilities.getDigitGroupNumberCountInString(attributeValue, false);
                // A zero count produces no feature for that attribute.
                if (count > 0)
                {
                    // The count is encoded in the name and the weight is fixed at 1, so attribute
                    // "size" with count 2 gives DAsNC_size=2.
                    features.add(new Feature(String.join("_", FEATURE_NAME, validDocAttr.getName()) + "=" + count, 1f));
                }
            }
        }
        return features;
    }

    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focus)
            throws FeatureExtractorException {
        // Older-API entry point, delegating with this extractor as the first argument.
        return DocumentAttributeFeatureExtractorUtilities.extractLegacy(this, document, focus);
    }
}
