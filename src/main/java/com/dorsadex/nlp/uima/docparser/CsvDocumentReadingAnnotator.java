/*
 * Turns one input document into text in the sourceDocumentView view plus DocumentAttribute
 * annotations. The input is first tried as a JSON document whose text parts and attributes are
 * taken as given. Only when that returns no list is it read as CSV, using the first record, the
 * configured text column indices and the attribute column-to-index map. The parts are joined with
 * the delimiter and optionally lower-cased by ReaderUtils.getDocumentText. getDescription
 * serializes the attribute map to JSON for a string parameter, and initialize decodes it back.
 */
package com.dorsadex.nlp.uima.docparser;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.types.DocumentAttribute;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.io.Reader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.util.ViewUriUtil;

/**
 * The annotator is designed to read data from CSV file into JCas
 */
public class CsvDocumentReadingAnnotator extends JCasAnnotator_ImplBase {

    //**********************************
    //
    // ANNOTATOR SETTINGS
    //
    //**********************************
    private static final String PARAM_TEXT_COLUMN_INDICES = "textColumnIndices";
    /**
     * Zero-based column indices whose values form the text; by default only the first column is
     * used.
     */
    @ConfigurationParameter(name = PARAM_TEXT_COLUMN_INDICES, mandatory = false, defaultValue = "0")
    private int[] textIndices;

    private static final String PARAM_LOWER_CASE = "lowerCase";
    @ConfigurationParameter(name = PARAM_LOWER_CASE, mandatory = false, defaultValue = "false")
    private boolean lowerCase;

    private static final String PARAM_DELIMITER = "delimiter";
    /**
     * Separator handed to ReaderUtils.getDocumentText, " . " by default.
     */
    @ConfigurationParameter(name = PARAM_DELIMITER, mandatory = false, defaultValue = " . ")
    private String delimiter;

    private static final String PARAM_ATTRIBUTE_COLUMNS = "attributeColumns";
    /**
     * JSON object mapping attribute name to zero-based column index, such as {"author":2}; the
     * default "{}" decodes to an empty map.
     */
    @ConfigurationParameter(name = PARAM_ATTRIBUTE_COLUMNS, mandatory = false, defaultValue = "{}")
    private String attributeColumnsJson;
    private Map<String, Integer> attributeColumns = Collections.emptyMap();

    public static AnalysisEngineDescription getDescription(final int[] textColumnIndices, final boolean lowerCase,
                                                           final String delimiter,
                                                           final Map<String, Integer> attributeColumns) throws ResourceInitializationException {
        final String attributesJson = GsonUtils.GSON.toJson(attributeColumns);
        return AnalysisEngineFactory.createEngineDescription(CsvDocumentReadingAnnotator.class,
                PARAM_TEXT_COLUMN_INDICES, textColumnIndices,
                PARAM_LOWER_CASE, lowerCase,
                PARAM_DELIMITER, delimiter,
                PARAM_ATTRIBUTE_COLUMNS, attributesJson);
    }

    @Override
    public void initialize(final UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        // An anonymous TypeToken subclass keeps the generic Map<String, Integer> type available to
        // Gson at runtime.
        final Type type = new TypeToken<Map<String, Integer>>() {
        }.getType();
        attributeColumns = GsonUtils.GSON.fromJson(attributeColumnsJson, type);
    }

    @Override
    public void process(final JCas documentCas) throws AnalysisEngineProcessException {
        List<String> textParts = readJsonTextParts(documentCas);
        // JSON reading returned no list, because parsing failed or the document had no text parts,
        // so the input is read again as CSV.
        if (textParts == null) {
            textParts = readCsvTexts(documentCas);
        }

        final String documentText = ReaderUtils.getDocumentText(textParts, delimiter, lowerCase);

        // set CSV as view
        JCas csvView = JCasUtil.getView(documentCas, "sourceDocumentView", true);
        csvView.setDocumentText(documentText);
    }

    private List<String> readCsvTexts(final JCas documentCas) throws AnalysisEngineProcessException {
        final List<String> textParts = new ArrayList<>();
        try (final CSVParser parser = CSVFormat.RFC4180.parse(ReaderUtils.getInputReader(documentCas))) {
            // Only the first CSV record is used; any later rows are ignored.
            final CSVRecord record = parser.iterator().next();
            if (record == null) {
                throw new IllegalArgumentException("Document '" + ViewUriUtil.getURI(documentCas) + "' does not contain data");
            }

            // An index beyond the record's size makes record.get throw and fails the whole
            // document, whereas out-of-range attribute columns are skipped.
            for (int textIndex : this.textIndices) {
                textParts.add(record.get(textIndex));
            }

            // only attribute columns present in this record are read
            for (final Map.Entry<String, Integer> column : attributeColumns.entrySet()) {
                final int number = column.getValue();
                if (number < record.size()) {
                    // Attribute values go only into annotations and are not added to the text
                    // parts.
                    final DocumentAttribute attribute = new DocumentAttribute(documentCas);
                    attribute.setName(column.getKey());
                    attribute.setValue(record.get(number));
                    attribute.addToIndexes();
                }
            }
        } catch (final Exception e) {
            // Failures, including an out-of-range text index, surface as
            // AnalysisEngineProcessException.
            throw new AnalysisEngineProcessException(e);
        }
        return textParts;
    }

    /**
     * Returns null on any parse failure, which process takes as the cue to read CSV. Attributes
     * from a parsed JSON document are added to the CAS before its text parts are read.
     */
    private List<String> readJsonTextParts(final JCas documentCas) {
        List<String> textParts = null;
        try (Reader reader = ReaderUtils.getInputReader(documentCas)) {
            JsonDocument document = GsonUtils.GSON.fromJson(reader, JsonDocument.class);
            ReaderUtils.addAttributesToCas(documentCas, document.getAttributes());
            textParts = document.getTextParts();
        } catch (Exception e) {
            // Logged only at debug level, because CSV input reaches this branch as part of the
            // normal fallback.
            getLogger().debug("Failed to parse document as JSON");
        }
        return textParts;
    }

}
