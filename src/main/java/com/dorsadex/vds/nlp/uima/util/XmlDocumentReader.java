/*
 * Reads annotated markup with jsoup's XML parser and turns two kinds of elements into extracted
 * fields: elements with the "extraction-tag" class, and "meta-manual-answer" elements not marked
 * data-na="true". readAnnotations creates ExtractionTagAnnotation objects in a caller's JCas.
 * readFields runs it on a fresh JCas and reads the fields back through UimaIeDocument, while
 * readFieldDTOsWithoutConvert builds FieldDTO objects with no CAS. Both paths keep the first
 * extraction tag per comparator key and append manual answers after the tags.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.util.TagUtils;
import com.dorsadex.vds.nlp.uima.model.FieldDTO;
import com.dorsadex.vds.nlp.uima.model.UimaIeDocument;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;

import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.fit.factory.JCasFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.cleartk.util.ViewUriUtil;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

public class XmlDocumentReader {

    private static final String FIELD_CLASS_NAME = "extraction-tag";

    /**
     * Elements with equal tag name, tagorder and tabnumber compare as equal, so a TreeSet using
     * this comparator rejects the later one. For example, two <amount> tags with tagorder="1" and
     * no tabnumber but different begin values yield one field.
     */
    private static final Comparator<Element> elementComparator = Comparator.<Element, String>comparing(Element::tagName)
            .thenComparing(element -> element.attr("tagorder"), Comparator.nullsFirst(String::compareTo))
            .thenComparing(element -> element.attr("tabnumber"), Comparator.nullsFirst(String::compareTo));


    /**
     * Null input throws IllegalArgumentException, and blank input returns an empty list without
     * touching jCas. Otherwise each annotation is added to the jCas indexes as a side effect, and
     * the list holds extraction tags in document order followed by manual answers.
     */
    public List<ExtractionTagAnnotation> readAnnotations(String htmlTextValue, JCas jCas) {
        if (htmlTextValue == null) {
            throw new IllegalArgumentException("String input must not be null");
        }
        if (StringUtils.isBlank(htmlTextValue)) {
            return new ArrayList<>();
        }
        Document document = Jsoup.parse(htmlTextValue, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);

        // Local to this call, so duplicates are detected only within one input.
        Set<Element> processedElements = new TreeSet<>(elementComparator);
        // The tag-name check runs first, so a manual answer that carries the class never enters
        // the set and is handled only by the second selector. The sequential stream keeps the
        // first occurrence in document order.
        List<ExtractionTagAnnotation> annotations = document.select("." + FIELD_CLASS_NAME).stream()
                .filter(e -> !"meta-manual-answer".equals(e.tagName()) && processedElements.add(e))
                .map(element -> {
                    // A blank begin or end defaults to 0, and a non-numeric value throws
                    // NumberFormatException. For begin="12" end="18" the annotation spans 12 to
                    // 18.
                    ExtractionTagAnnotation annotation = new ExtractionTagAnnotation(jCas,
                            StringUtils.isBlank(element.attr("begin")) ? 0 : Integer.parseInt(element.attr("begin")),
                            StringUtils.isBlank(element.attr("end")) ? 0 : Integer.parseInt(element.attr("end")));
                    annotation.setName(element.tagName());

                    annotation.setScore(StringUtils.isBlank(element.attr("score")) ? 0.0 : Double.parseDouble(element.attr("score")));

                    Map<String, String> allAttributes = new HashMap<>();
                    // With no data-value the element's text is used, so <amount
                    // class="extraction-tag">42</amount> yields data-value "42".
                    allAttributes.put("data-value", StringUtils.isBlank(element.attr("data-value")) ? element.text() : element.attr("data-value"));
                    // Remaining attributes such as class, tagorder and tabnumber are copied.
                    // Score, begin and end are left out because they are already set on the
                    // annotation.
                    allAttributes.putAll(element.attributes().asList().stream()
                            .filter(e -> !e.getKey().equals("score") && !e.getKey().equals("data-value")
                                    && !e.getKey().equals("begin") && !e.getKey().equals("end"))
                            .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)));
                    // Put last, so it replaces any data-text attribute copied above.
                    allAttributes.put("data-text", element.text());

                    TagUtils.insertAttributes(jCas, annotation, allAttributes);

                    // Indexing lets readFields find these annotations again.
                    annotation.addToIndexes();

                    return annotation;
                })
                .collect(Collectors.toList());

        // Manual answers always span 0 to 0, take their name from data-code and get no data-text.
        // Their score, begin and end attributes stay in the attribute map.
        annotations.addAll(document.select("meta-manual-answer:not([data-na=\"true\"])").stream()
                .map(element -> {
                    ExtractionTagAnnotation annotation = new ExtractionTagAnnotation(jCas, 0, 0);

                    Map<String, String> allAttributes = new HashMap<>();
                    allAttributes.put("data-value", StringUtils.isBlank(element.attr("data-value")) ? element.text() : element.attr("data-value"));
                    annotation.setScore(StringUtils.isBlank(element.attr("score")) ? 0.0 : Double.parseDouble(element.attr("score")));
                    annotation.setName(element.attr("data-code"));

                    allAttributes.putAll(element.attributes().asList().stream()
                            .filter(e -> !e.getKey().equals("data-code")
                                    && !e.getKey().equals("data-value"))
                            .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)));
                    TagUtils.insertAttributes(jCas, annotation, allAttributes);
                    annotation.addToIndexes();

                    return annotation;
                })
                .collect(Collectors.toList()));

        return annotations;
    }

    /**
     * Uses the same selection and ordering as readAnnotations, but each element becomes a
     * FieldDTO.
     */
    private Collection<Field> readFieldsFromXml(String htmlTextValue) {
        if (htmlTextValue == null) {
            throw new IllegalArgumentException("String input must not be null");
        }
        if (StringUtils.isBlank(htmlTextValue)) {
            return new ArrayList<>();
        }
        Document document = Jsoup.parse(htmlTextValue, "", Parser.xmlParser());
        document.outputSettings().prettyPrint(false);

        Set<Element> processedElements = new TreeSet<>(elementComparator);
        List<Field> fields = document.select("." + FIELD_CLASS_NAME).stream()
                .filter(e -> !"meta-manual-answer".equals(e.tagName()) && processedElements.add(e))
                .map(element -> toFieldDTO(element))
                .collect(Collectors.toList());

        fields.addAll(document.select("meta-manual-answer:not([data-na=\"true\"])").stream()
                .map(element -> toFieldDTO(element))
                .collect(Collectors.toList()));

        return fields;
    }


    /**
     * Before readAnnotations runs, the CAS gets a URI built from an empty string and both named
     * views. The returned annotation list is ignored because the fields are read back from the
     * indexes. Any failure, including null input, becomes SdkException.
     */
    public List<Field> readFields(String xml) {
        try {
            JCas jCas = JCasFactory.createJCas();
            ViewUriUtil.setURI(jCas, new URI(""));
            JCasUtil.getView(jCas, "rawSourceView", true);
            JCasUtil.getView(jCas, "sourceDocumentView", true);
            readAnnotations(xml, jCas);
            IeDocument ieDocument = UimaIeDocument.fromCas(jCas);
            Collection<Field> fieldsCollection = ieDocument.findFields();
            // A List result is returned through an unchecked cast, and any other collection is
            // copied in iteration order.
            return fieldsCollection instanceof List<?> ? (List) fieldsCollection : new ArrayList<>(fieldsCollection);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public List<Field> readFieldDTOsWithoutConvert(String xml) {
        try {
            Collection<Field> fieldsCollection = readFieldsFromXml(xml);
            return fieldsCollection instanceof List<?> ? (List) fieldsCollection : new ArrayList<>(fieldsCollection);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Manual answers get a 0 to 0 span, data-code as name, and attributes without data-code or
     * data-text. Extraction tags keep begin, end and score among their attributes, unlike the
     * annotation path, and gain data-text.
     */
    private FieldDTO toFieldDTO(Element element) {
        FieldDTO fieldDTO = new FieldDTO();

        Map<String, String> allAttributes = new HashMap<>();
        if ("meta-manual-answer".equals(element.tagName())) {

            fieldDTO.setBegin(0);
            fieldDTO.setEnd(0);
            fieldDTO.setName((String) getAttributeValue(element, "data-code"));
            fieldDTO.setScore((BigDecimal) getAttributeValue(element, "score"));
            fieldDTO.setValue((String) getAttributeValue(element, "data-value"));

            allAttributes.put("data-value", (String) getAttributeValue(element, "data-value"));
            allAttributes.putAll(element.attributes().asList().stream()
                    .filter(e -> !e.getKey().equals("data-code")
                            && !e.getKey().equals("data-value"))
                    .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)));
            fieldDTO.setAttributes(allAttributes);

            return fieldDTO;
        }

        fieldDTO.setBegin((Integer) getAttributeValue(element, "begin"));
        fieldDTO.setEnd((Integer) getAttributeValue(element, "end"));
        fieldDTO.setName(element.tagName());
        fieldDTO.setScore((BigDecimal) getAttributeValue(element, "score"));
        fieldDTO.setValue((String) getAttributeValue(element, "data-value"));

        allAttributes.put("data-value", (String)getAttributeValue(element, "data-value"));
        allAttributes.putAll(element.attributes().asList().stream()
                .filter(e -> !e.getKey().equals("data-value"))
                .collect(Collectors.toMap(Attribute::getKey, Attribute::getValue)));
        allAttributes.put("data-text", element.text());
        fieldDTO.setAttributes(allAttributes);

        return fieldDTO;
    }

    /**
     * Returns an Integer for begin and end, a BigDecimal for score, and Strings for data-value and
     * data-code, each with its blank default. Any other name yields null. BigDecimal keeps
     * score="0.95" exact, whereas the annotation path parses a double.
     */
    private static Object getAttributeValue(Element element, String attributeName) {
        if ("begin".equals(attributeName)) {
            return StringUtils.isBlank(element.attr("begin")) ? 0 : Integer.parseInt(element.attr("begin"));
        }

        if ("end".equals(attributeName)) {
            return StringUtils.isBlank(element.attr("end")) ? 0 : Integer.parseInt(element.attr("end"));
        }

        if ("score".equals(attributeName)) {
            return StringUtils.isBlank(element.attr("score")) ? BigDecimal.ZERO : new BigDecimal(element.attr("score"));
        }

        if ("data-value".equals(attributeName)) {
            return StringUtils.isBlank(element.attr("data-value")) ? element.text() : element.attr("data-value");
        }

        if ("data-code".equals(attributeName)) {
            return StringUtils.isBlank(element.attr("data-code")) ? "" : element.attr("data-code");
        }

        return null;
    }

}
