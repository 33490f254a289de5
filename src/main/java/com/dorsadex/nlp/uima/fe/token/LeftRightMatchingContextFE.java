/*
 * Wraps other contexts and applies them once per matching document attribute. extract selects
 * every MatchingDocumentAttribute inside leftScope and groups them by matching type. For each
 * wrapped context in array order, it then runs that context with each LEFT attribute as the scope,
 * followed by each RIGHT attribute. Every resulting feature is renamed in place so that its name
 * carries the match type and the attribute name. Attributes of any other matching type are
 * selected but never used.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.nlp.uima.docparser.json.MatchingType;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.types.MatchingDocumentAttribute;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.BaseContext;
import com.dorsadex.vds.nlp.fe.context.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class LeftRightMatchingContextFE extends BaseContext {

    public static final String FEATURE_NAME = "LR-CONTEXT-FE";

    /**
     * Kept as passed. An empty array makes extract return an empty list.
     */
    private Context[] contexts;

    public LeftRightMatchingContextFE(Context... contexts) {
        super(FEATURE_NAME);
        this.contexts = contexts;
    }

    /**
     * @see com.dorsadex.vds.nlp.fe.context.Context#extract(com.dorsadex.vds.nlp.fe.Document, org.apache.uima.jcas.tcas.Annotation, java.lang.Class, com.dorsadex.vds.nlp.fe.BaseFeatureExtractor, org.apache.uima.jcas.tcas.Annotation)
     */
    @Override
    public <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation leftScope,
                                                               Class<SEARCH_T> searchClass, BaseFeatureExtractor<SEARCH_T> fe,
                                                               Annotation focus) throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        // leftScope serves only as the region to search for attributes. The focus annotation is
        // passed down to the wrapped contexts unchanged.
        final List<MatchingDocumentAttribute> attributes = document.selectCovered(MatchingDocumentAttribute.class, leftScope);
        final Map<String, List<MatchingDocumentAttribute>> attrsByMatchingType = attributes.stream()
                .collect(Collectors.groupingBy(MatchingDocumentAttribute::getMatchingType));

        // Output order is by context, and within each context all LEFT features come before all
        // RIGHT features.
        for (final Context context : contexts) {
            features.addAll(
                    extractForAttributes(document, searchClass, fe, focus, getAttributesOfType(attrsByMatchingType, MatchingType.LEFT.name()), context, MatchingType.LEFT.name())
            );
            features.addAll(
                    extractForAttributes(document, searchClass, fe, focus, getAttributesOfType(attrsByMatchingType, MatchingType.RIGHT.name()), context, MatchingType.RIGHT.name())
            );
        }

        return features;
    }

    private static List<MatchingDocumentAttribute> getAttributesOfType(Map<String, List<MatchingDocumentAttribute>> m, String type) {
        // A matching type with no attributes maps to an empty list, so that side contributes
        // nothing.
        return m.getOrDefault(type, Collections.emptyList());
    }

    private <SEARCH_T extends Annotation> List<Feature> extractForAttributes(Document document,
                                                                             Class<SEARCH_T> searchClass,
                                                                             BaseFeatureExtractor<SEARCH_T> fe,
                                                                             Annotation focus,
                                                                             List<? extends DocumentAttribute> attributes,
                                                                             Context context,
                                                                             String matchType) throws FeatureExtractorException {
        List<Feature> extracted = new ArrayList<>();
        for (DocumentAttribute attr : attributes) {
            // Each attribute becomes the scope for the wrapped context, which limits where that
            // context searches.
            List<Feature> features = context.extract(document, attr, searchClass, fe, focus);
            // The return value is ignored because the features are renamed in place. With match
            // type LEFT, attribute "Total" and an inner feature "Word", the new name is
            // createName("LEFT", "Total", "Word").
            addNamePrefix(features, matchType, attr.getName());
            extracted.addAll(features);
        }
        return extracted;
    }

    private static Collection<Feature> addNamePrefix(List<Feature> features, String matchType, String attributeName) {
        // setName changes the Feature objects themselves, so the list that context.extract
        // returned now holds the prefixed names.
        features.forEach(feature -> feature.setName(Feature.createName(matchType, attributeName, feature.getName())));
        return features;
    }
}
