/*
 * Helpers shared by document-attribute feature extractors. They select a document's attributes
 * whose names start with no excluded prefix, adapt an SDK extractor to the older cleartk feature
 * form, and give a whitespace-normalised view of an attribute's name and value.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.uima.model.UimaClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;

public class DocumentAttributeFeatureExtractorUtilities {

    /**
     * Matches each run of whitespace so that the whole run is replaced by one character; for
     * example, "a \t b" becomes "a_b".
     */
    public static final Pattern REMOVE_DUPLICATED_WHITE_SPACES_PATTERN = Pattern.compile("\\s+");

    /**
     * Holds static helpers only and is never instantiated.
     */
    private DocumentAttributeFeatureExtractorUtilities() {

    }

    /**
     * Keeps attributes in the order findAll returns them; an empty prefix list keeps them all.
     */
    public static List<DocumentAttribute> getDocumentAttributes(Document document, List<String> exclusivePrefixes) {
        return document.findAll(DocumentAttribute.class).stream().filter(attr -> isValidAttribute(attr, exclusivePrefixes)).collect(Collectors.toList());
    }

    /**
     * The legacy form of the document-attribute extractors (for FEGroup and FeatureExtractorAdapter
     * callers): runs the extractor's own form over the same CAS and carries its features over with
     * their names and values. Only the document annotation (the Content element) gives features.
     */
    @SuppressWarnings("unchecked")
    public static <F extends Element> Collection<org.cleartk.ml.Feature> extractLegacy(FeatureExtractor<F> extractor,
            com.dorsadex.vds.nlp.fe.Document document, Annotation focus) throws FeatureExtractorException {
        // Any other focus annotation yields no features, and the extractor is not called for it.
        if (!(focus instanceof DocumentAnnotation)) {
            return Collections.emptyList();
        }
        UimaClassificationDocument sdkDocument;
        try {
            // Any failure rebuilding the SDK document from the CAS is rethrown as
            // FeatureExtractorException.
            sdkDocument = UimaClassificationDocument.fromCas(document.getJCas());
        } catch (Exception e) {
            throw new FeatureExtractorException(e);
        }
        // The unchecked cast relies on the element found for the annotation being of the
        // extractor's element type F.
        return extractor.extract(sdkDocument, (F) sdkDocument.findElementByAnnotation(focus)).stream()
                .map(feature -> new org.cleartk.ml.Feature(feature.getName(), feature.getValue()))
                .collect(Collectors.toList());
    }

    /**
     * The name is trimmed before the case-sensitive prefix test, so " ab" is excluded by prefix
     * "a". The method returns true when no prefix matches.
     */
    public static boolean isValidAttribute(DocumentAttribute documentAttribute, List<String> exclusivePrefixes) {
        for (String exclusivePrefix : exclusivePrefixes) {
            if (documentAttribute.getName().trim().startsWith(exclusivePrefix)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalised copy of an attribute's name and value, with the original attribute kept
     * alongside.
     */
    public static class SimpleDocumentAttribute {
        String name;
        String value;
        String nameHashCodeString;
        DocumentAttribute documentAttribute;

        public SimpleDocumentAttribute(DocumentAttribute documentAttribute) {
            // Runs of whitespace become one underscore; for example, "Order  Date" becomes
            // "Order_Date".
            name = DocumentAttributeFeatureExtractorUtilities.REMOVE_DUPLICATED_WHITE_SPACES_PATTERN.matcher(documentAttribute.getName()).replaceAll("_").trim();
            value = DocumentAttributeFeatureExtractorUtilities.REMOVE_DUPLICATED_WHITE_SPACES_PATTERN.matcher(documentAttribute.getValue()).replaceAll("_").trim();
            this.documentAttribute = documentAttribute;
            // Decimal string of the normalised name's String.hashCode, so names differing only in
            // their whitespace runs share it.
            nameHashCodeString = String.valueOf(name.hashCode());
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String getNameHashCodeString() {
            return nameHashCodeString;
        }

        public DocumentAttribute getDocumentAttribute() {
            return documentAttribute;
        }

    }
}
