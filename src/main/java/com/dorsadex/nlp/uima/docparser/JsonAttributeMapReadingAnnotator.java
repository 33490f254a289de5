/*
 * Reads a JSON document holding left and right attribute maps and builds the text of
 * "sourceDocumentView". That text joins the document-attribute values, left first and then right,
 * with the delimiter, after trimming and optional lower-casing. The annotator then adds one
 * MatchingDocumentAttribute per entry, with a LEFT or RIGHT tag and offsets laid out in the same
 * order. Every key except the gold column counts as a document attribute. The text and the offsets
 * line up only because both passes walk the same maps in the same entry order.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.docparser.json.MatchingJsonDocument;
import com.dorsadex.nlp.uima.docparser.json.MatchingType;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.types.MatchingDocumentAttribute;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class JsonAttributeMapReadingAnnotator extends BaseJsonAttributeMapDocumentReadingAnnotator {

    /**
     * Type token that tells Gson to deserialize the input into a MatchingJsonDocument.
     */
    private static final Type TYPE_MATCHING_JSON = new TypeToken<MatchingJsonDocument>() {
    }.getType();

    public static AnalysisEngineDescription getDescription(boolean lowerCase,
                                                           String delimiter,
                                                           Set<String> attributeColumns,
                                                           String goldColumn) throws ResourceInitializationException {
        TypeSystemDescription typeSystemDescription = TypeSystemDescriptionFactory.createTypeSystemDescription(
                DocumentAttribute.class.getName());
        String attributeColumnsJson = GsonUtils.GSON.toJson(attributeColumns);
        // Unlike the sibling factories, this one also passes goldColumn, which isDocumentAttribute
        // depends on.
        return AnalysisEngineFactory.createEngineDescription(JsonAttributeMapReadingAnnotator.class,
                typeSystemDescription,
                "lowerCase",
                lowerCase,
                "delimiter",
                delimiter,
                "attributeColumns",
                attributeColumnsJson,
                "goldColumn",
                goldColumn
        );
    }

    public static AnalysisEngineDescription getDescription(Set<String> attributeColumns,
                                                           String goldColumn) throws ResourceInitializationException {
        // The defaults are lower-casing on and a newline delimiter.
        return getDescription(true, "\n", attributeColumns, goldColumn);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        MatchingJsonDocument matchingJsonDocument = collectAttributes(cas);
        List<String> values = getDocumentAttributeValues(matchingJsonDocument, cas);
        JCas targetCas = JCasUtil.getView(cas, "sourceDocumentView", true);
        // The joined values become the view's text. The trimming and lower-casing in ReaderUtils
        // apply only to this text, not to the annotation values.
        String documentText = ReaderUtils.getDocumentText(values, this.delimiter, lowerCase);
        targetCas.setDocumentText(documentText);
        // The annotations are added after the text is set and are created in the view passed to
        // process.
        addMatchingAttributes(matchingJsonDocument, cas);
    }

    private void addMatchingAttributes(MatchingJsonDocument matchingJsonDocument, JCas cas) throws AnalysisEngineProcessException {
        int begin = 0;
        // The right attributes continue at the offset where the left ones stopped, which mirrors
        // the left-then-right order of the joined text.
        begin = addMatchingAttributesOfType(matchingJsonDocument.getLeftAttributes(), cas, MatchingType.LEFT, begin);
        addMatchingAttributesOfType(matchingJsonDocument.getRightAttributes(), cas, MatchingType.RIGHT, begin);
    }

    /**
     * This walks the map in the same entry order that collectDocumentAttributeValues used, so each
     * offset points at the matching value in the joined text.
     */
    private int addMatchingAttributesOfType(Map<String, String> matchingAttributes, JCas cas, MatchingType type, int begin) throws AnalysisEngineProcessException {
        for (Map.Entry<String, String> entry : matchingAttributes.entrySet()) {
            String value = getColumnValue(cas, entry);
            MatchingDocumentAttribute matchingAttribute = new MatchingDocumentAttribute(cas);
            int next = addMatchingAttribute(begin, entry.getKey(), value, matchingAttribute, type);
            // Only document attributes move the cursor. The gold-column entry still gets an
            // annotation at the current offset, but the next value starts there too.
            if (isDocumentAttribute(entry.getKey())) {
                begin = next;
            }
        }
        return begin;
    }

    private int addMatchingAttribute(int begin, String name, String value, MatchingDocumentAttribute documentAttribute, MatchingType matchType) {
        documentAttribute.setName(name);
        documentAttribute.setValue(value);
        documentAttribute.setMatchingType(matchType.name());
        documentAttribute.setBegin(begin);
        documentAttribute.setEnd(begin + value.length());
        documentAttribute.addToIndexes();
        // The result is where the next value starts. A 4-character value at 0 spans 0 to 4 and,
        // with a "\n" delimiter, returns 5.
        return begin + value.length() + delimiter.length();
    }

    private List<String> getDocumentAttributeValues(MatchingJsonDocument matchingJsonDocument, JCas cas) throws AnalysisEngineProcessException {
        List<String> values = new ArrayList<>();
        // Left values come first, then right values. This order must match addMatchingAttributes.
        values.addAll(collectDocumentAttributeValues(matchingJsonDocument.getLeftAttributes(), cas));
        values.addAll(collectDocumentAttributeValues(matchingJsonDocument.getRightAttributes(), cas));
        return values;
    }

    private List<String> collectDocumentAttributeValues(Map<String, String> matchingAttributes, JCas cas) throws AnalysisEngineProcessException {
        List<String> attrValues = new ArrayList<>();
        for (Map.Entry<String, String> entry : matchingAttributes.entrySet()) {
            if (isDocumentAttribute(entry.getKey())) {
                String value = getColumnValue(cas, entry);
                attrValues.add(value);
            }
        }
        return attrValues;
    }

    private static MatchingJsonDocument collectAttributes(JCas cas)
            throws AnalysisEngineProcessException {
        try {
            // try-with-resources closes the reader, whether it is file-backed or string-backed,
            // after Gson finishes.
            try (Reader reader = ReaderUtils.getInputReader(cas)) {
                return GsonUtils.GSON_WITHOUT_HTML_ESCAPING
                        .fromJson(reader, TYPE_MATCHING_JSON);
            }
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    @Override
    protected boolean isDocumentAttribute(String key) {
        final boolean isDoc;
        // Only the gold column is excluded here, and attributeColumns is not consulted.
        if (goldColumn.equals(key)) {
            isDoc = false;
        } else {
            isDoc = true;
        }
        return isDoc;
    }

}
