/*
 * Parses each input document as a JSON object of string values and turns selected keys into
 * DocumentAttribute annotations. It then joins the non-blank selected values into the text of the
 * sourceDocumentView view. Subclasses decide which keys count through isDocumentAttribute, and
 * initialize decodes the attributeColumns parameter into a set they can consult. process collects
 * the values first, then builds the text with ReaderUtils.getDocumentText using the delimiter and
 * lowerCase settings.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.File;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.util.ViewUriUtil;

/**
 * Base annotator that reads a JSON map of columns into JCas
 */
public abstract class BaseJsonAttributeMapDocumentReadingAnnotator extends JCasAnnotator_ImplBase {

    //**********************************
    //
    // ANNOTATOR SETTINGS
    //
    //**********************************
    public static final String PARAM_LOWER_CASE = "lowerCase";
    @ConfigurationParameter(name = PARAM_LOWER_CASE, mandatory = false, defaultValue = "false")
    protected boolean lowerCase;

    public static final String PARAM_DELIMITER = "delimiter";
    /**
     * The default separator is a newline, unlike the " . " default of the CSV reading annotator.
     */
    @ConfigurationParameter(name = PARAM_DELIMITER, mandatory = false, defaultValue = "\n")
    protected String delimiter;

    public static final String PARAM_ATTRIBUTE_COLUMNS = "attributeColumns";
    /**
     * Holds a JSON array of column names, which initialize decodes into attributeColumns; the
     * default "[]" yields an empty set.
     */
    @ConfigurationParameter(name = PARAM_ATTRIBUTE_COLUMNS, mandatory = false, defaultValue = "[]")
    protected String attributeColumnsJson;
    /**
     * Stays empty until initialize replaces it with the decoded set.
     */
    protected Set<String> attributeColumns = Collections.emptySet();

    public static final String PARAM_GOLD_COLUMN = "goldColumn";
    @ConfigurationParameter(name = PARAM_GOLD_COLUMN, mandatory = false, defaultValue = "goldValue")
    protected String goldColumn;

    @Override
    public void initialize(final UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        attributeColumns = GsonUtils.GSON.fromJson(attributeColumnsJson, GsonUtils.TYPE_SET_STRING);
    }

    @Override
    public void process(final JCas documentCas) throws AnalysisEngineProcessException {
        final List<String> textParts = collectAttributes(documentCas);
        final String documentText = ReaderUtils.getDocumentText(textParts, delimiter, lowerCase);

        // set JSON as view
        JCas jsonView = JCasUtil.getView(documentCas, "sourceDocumentView", true);
        jsonView.setDocumentText(documentText);
    }

    private List<String> collectAttributes(final JCas documentCas) throws AnalysisEngineProcessException {
        final List<String> textParts = new ArrayList<>();
        try (final Reader inputReader = ReaderUtils.getInputReader(documentCas)) {
            // The map type comes from GsonUtils, and its iteration order decides the order of both
            // attributes and text parts.
            final Type mapType = GsonUtils.TYPE_TREE_MAP_STRING_STRING;
            final Map<String, String> jsonDocument = GsonUtils.GSON_WITHOUT_HTML_ESCAPING.fromJson(inputReader, mapType);
            for (final Map.Entry<String, String> column : jsonDocument.entrySet()) {
                final String columnName = column.getKey();
                // Keys the subclass rejects produce neither an attribute nor a text part.
                if (isDocumentAttribute(columnName)) {
                    final String columnValue = getColumnValue(documentCas, column);
                    final DocumentAttribute attribute = new DocumentAttribute(documentCas);
                    attribute.setName(columnName);
                    attribute.setValue(columnValue);
                    attribute.addToIndexes();
                    // Attributes are indexed even when blank, but only non-blank values reach the
                    // document text, so a value of "" or " " adds no part.
                    if (StringUtils.isNotBlank(columnValue)) {
                        textParts.add(columnValue);
                    }
                }
            }
        } catch (final Exception e) {
            // Any parse or I/O failure, including one raised while closing the reader, is wrapped
            // as an AnalysisEngineProcessException.
            throw new AnalysisEngineProcessException(e);
        }
        return textParts;
    }

    /**
     * Called once per key of the JSON object; returning true makes that key both an attribute and
     * a source of text.
     */
    protected abstract boolean isDocumentAttribute(final String columnName);

    protected String getColumnValue(final JCas documentCas,
                                    final Map.Entry<String, String> column) throws AnalysisEngineProcessException {
        final String columnValue = column.getValue();
        // A JSON null value is logged with the document's file name and replaced by an empty
        // string, so the attribute still exists but adds no text.
        if (columnValue == null) {
            final String attributeName = column.getKey();
            final File file = new File(ViewUriUtil.getURI(documentCas));
            getLogger().warn("Column '" + attributeName + "' value was not found in " + file.getName());
            return StringUtils.EMPTY;
        }
        return columnValue;
    }
}
