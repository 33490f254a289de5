/*
 * Fills sourceDocumentView with the text of one input document, which is either a JSON document or
 * a CSV line. It tries JSON first. If that yields no text parts, it parses the input as CSV and
 * takes the chosen columns of the first record as text parts. Other chosen columns of that record
 * are recorded as DocumentAttribute annotations. The parts are joined with the delimiter and may
 * be lower-cased. Attribute columns arrive as a JSON string parameter that initialize decodes, so
 * initialize must run before process.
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

@Deprecated
public class CsvDocumentReadingAnnotator extends JCasAnnotator_ImplBase {

    private static final String PARAM_TEXT_COLUMN_INDICES = "textColumnIndices";
    private static final String PARAM_LOWER_CASE = "lowerCase";
    private static final String PARAM_DELIMITER = "delimiter";
    private static final String PARAM_ATTRIBUTE_COLUMNS = "attributeColumns";

    /**
     * Zero-based CSV columns whose values form the text, in this order; by default only the first
     * column is used.
     */
    @ConfigurationParameter(name = PARAM_TEXT_COLUMN_INDICES, mandatory = false, defaultValue = "0")
    private int[] textIndices;

    @ConfigurationParameter(name = PARAM_LOWER_CASE, mandatory = false, defaultValue = "false")
    private boolean lowerCase;

    /**
     * Placed between text parts when they are joined.
     */
    @ConfigurationParameter(name = PARAM_DELIMITER, mandatory = false, defaultValue = " . ")
    private String delimiter;

    /**
     * Map from attribute name to column in JSON form, e.g. {"lang":2}; initialize decodes it.
     */
    @ConfigurationParameter(name = PARAM_ATTRIBUTE_COLUMNS, mandatory = false, defaultValue = "{}")
    private String attributeColumnsJson;
    /**
     * Stays empty until initialize replaces it with the decoded map.
     */
    private Map<String, Integer> attributeColumns = Collections.emptyMap();

    public static AnalysisEngineDescription getDescription(
            int[] textIndices, boolean lowerCase,
            String delimiter, Map<String, Integer> attributeColumns)
            throws ResourceInitializationException {
        // A Map is not a UIMA configuration parameter type, so it is passed as JSON text.
        String attributeColumnsJson = GsonUtils.GSON.toJson(attributeColumns);
        return AnalysisEngineFactory.createEngineDescription(
                CsvDocumentReadingAnnotator.class,
                PARAM_TEXT_COLUMN_INDICES, textIndices,
                PARAM_LOWER_CASE, lowerCase,
                PARAM_DELIMITER, delimiter,
                PARAM_ATTRIBUTE_COLUMNS, attributeColumnsJson);
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        Type type = new TypeToken<Map<String, Integer>>() {
        }.getType();
        attributeColumns = GsonUtils.GSON.fromJson(attributeColumnsJson, type);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        // Null here means the input did not give usable JSON text parts. Only then is CSV parsing
        // tried, and it asks ReaderUtils.getInputReader for the input again.
        List<String> textParts = readJsonTextParts(cas);
        if (textParts == null) {
            textParts = readCsvTextParts(cas);
        }

        String text = ReaderUtils.getDocumentText(textParts, delimiter, lowerCase);
        // The view is created if it is missing.
        JCas targetCas = JCasUtil.getView(cas, "sourceDocumentView", true);
        targetCas.setDocumentText(text);
    }

    private List<String> readCsvTextParts(JCas cas) throws AnalysisEngineProcessException {
        List<String> textParts = new ArrayList<>();
        try (CSVParser parser = CSVFormat.RFC4180.parse(ReaderUtils.getInputReader(cas))) {
            // Only the first record is read; any later lines of the input are ignored.
            CSVRecord record = parser.iterator().next();
            if (record != null) {
                // A text index beyond the record's width makes record.get throw, and that ends up
                // as an AnalysisEngineProcessException.
                for (int idx : textIndices) {
                    textParts.add(record.get(idx));
                }
                for (Map.Entry<String, Integer> entry : attributeColumns.entrySet()) {
                    // Attribute columns outside the record are skipped without error, e.g. column
                    // 3 in a three-column record.
                    if (entry.getValue() < record.size()) {
                        DocumentAttribute attribute = new DocumentAttribute(cas);
                        attribute.setName(entry.getKey());
                        attribute.setValue(record.get(entry.getValue()));
                        attribute.addToIndexes();
                    }
                }
            } else {
                throw new IllegalArgumentException(
                        "Document '" + ViewUriUtil.getURI(cas) + "' does not contain data");
            }
        } catch (Exception e) {
            // Every failure here is wrapped, including the IllegalArgumentException for a document
            // with no data.
            throw new AnalysisEngineProcessException(e);
        }
        return textParts;
    }

    private List<String> readJsonTextParts(JCas cas) {
        List<String> textParts = null;
        try (Reader reader = ReaderUtils.getInputReader(cas)) {
            JsonDocument document = GsonUtils.GSON.fromJson(reader, JsonDocument.class);
            // Attributes are added before the text parts are read. If getTextParts then returns
            // null, they stay in the CAS and the CSV path adds its own attributes too.
            ReaderUtils.addAttributesToCas(cas, document.getAttributes());
            textParts = document.getTextParts();
        } catch (Exception e) {
            // Any read or parse failure ends here, including an exception from a null Gson result,
            // and leaves textParts null so the CSV path runs.
            getLogger().debug("Failed to parse document as JSON");
        }
        return textParts;
    }
}
