/*
 * Turns the attributes of a parsed document into classification features, in two forms that share
 * one path: the SDK extract works on a Document and its focus element, while the legacy CAS
 * extract hands off to DocumentAttributeFeatureExtractorUtilities.extractLegacy, which rebuilds an
 * SDK document from the CAS and calls the SDK extract back. Before any feature is made, attributes
 * are filtered by their name prefixes through the shared utilities.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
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
 * Emits a 1.0 indicator feature for each valid attribute with a non-blank value.
 */
public class DocumentAttributesFE<F extends Element> extends BaseFeatureExtractor<Annotation> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "DAs";
    /**
     * The constructor always replaces this empty default with the caller's list, held by
     * reference, so later changes to that list change which attributes are filtered.
     */
    private List<String> exclusivePrefixes = new ArrayList<>();

    public DocumentAttributesFE(List<String> exclusivePrefixes) {
        super(FEATURE_NAME);
        this.exclusivePrefixes = exclusivePrefixes;
    }

    public Collection<Feature> extract(Document document, F focusElement) {
        // Only the Content element yields features; any other focus gets an immutable empty list.
        if (!(focusElement instanceof Content)) {
            return Collections.emptyList();
        }
        List<Feature> features = new ArrayList<>();

        // Attributes whose trimmed name starts with any excluded prefix are dropped here, and the
        // rest keep the order findAll returns.
        final List<DocumentAttribute> validDocAttrs = DocumentAttributeFeatureExtractorUtilities.getDocumentAttributes(document, this.exclusivePrefixes);


        // Attribute Value features
        for (DocumentAttribute validDocAttr : validDocAttrs) {
            String attributeValue = validDocAttr.getValue();
            // Null, empty and whitespace-only values are skipped.
            if (StringUtils.isNotBlank(attributeValue)) {
                // Name and value are used unchanged. For example, name "city" and value "Paris"
                // give "DAs_city_Paris".
                features.add(new Feature(String.join("_", FEATURE_NAME, validDocAttr.getName(), attributeValue), 1.0));
            }

        }

        // Attributes with the same name and value each add a feature, so repeated feature names
        // are not merged.
        return features;
    }

    /**
     * Legacy entry point; through extractLegacy it gives features only for the document
     * annotation, by running the SDK extract above.
     */
    @Override
    public Collection<org.cleartk.ml.Feature> extract(com.dorsadex.vds.nlp.fe.Document document, Annotation focus)
            throws FeatureExtractorException {
        return DocumentAttributeFeatureExtractorUtilities.extractLegacy(this, document, focus);
    }
}
