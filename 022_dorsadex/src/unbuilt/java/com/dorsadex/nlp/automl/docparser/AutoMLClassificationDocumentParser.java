/*
 * Parses classification documents given either as JSON or as CSV. Text and attributes are each
 * tried as JSON first; if any exception occurs there, the first CSV record is read instead. CSV
 * text comes from the configured column indices, joined with a delimiter and an optional lowercase
 * flag. CSV attributes come from a name-to-column map. A nested Builder supplies defaults and
 * optional gold-label creation.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.nlp.uima.docparser.ReaderUtils;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLClassificationDocumentParser extends AutoMLBaseDocumentParser {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Zero-based CSV column numbers whose values form the text, taken in array order; the array is
     * stored without copying.
     */
    private int[] textIndices;
    private boolean lowerCase;
    private String delimiter;
    /**
     * Attribute name to zero-based CSV column; Builder.build replaces a null or empty map with an
     * empty one.
     */
    private Map<String, Integer> attributeColumns;

    private AutoMLClassificationDocumentParser() {
    }

    private AutoMLClassificationDocumentParser(final Builder builder) {
        super(builder.filters, builder.postCreateProcessors);

        this.textIndices = builder.textIndices;
        this.lowerCase = builder.lowerCase;
        this.delimiter = builder.delimiter;
        this.attributeColumns = builder.attributeColumns;
    }

    @Override
    protected String readDocumentText(final String content, final String documentName) {
        try {
            final JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);

            return ReaderUtils.getDocumentText(document.getTextParts(), delimiter, lowerCase);
        } catch (final Exception e) {
            logger.debug(String.format("Failed to parse document %s as JSON", documentName));
        }

        try (final CSVParser csvParser = CSVParser.parse(content, CSVFormat.RFC4180)) {
            // Only the first CSV record is used; any further rows are ignored.
            final CSVRecord record = csvParser.iterator().next();
            if (record == null) {
                throw new IllegalArgumentException(String.format("Document '%s' does not contain data", documentName));
            }

            // Example: with textIndices {0, 2} and the record a,b,c, the parts are a and c, which
            // are then joined with the delimiter.
            final List<String> parts = Arrays.stream(textIndices).mapToObj(record::get).collect(Collectors.toList());

            return ReaderUtils.getDocumentText(parts, delimiter, lowerCase);
        } catch (final Exception e) {
            throw new SdkException(String.format("Cannot process file %s", documentName), e);
        }
    }

    @Override
    protected List<Element.ElementDescriptor> readDocumentAttributeDescriptors(final String content,
                                                                               final String documentName) {
        try {
            final JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);

            // For JSON input, each entry of the document's attribute map becomes one descriptor
            // with the same name and value.
            return document.getAttributes()
                    .entrySet().stream()
                    .map(entry -> DocumentAttribute.descriptor()
                            .setName(entry.getKey())
                            .setValue(entry.getValue()))
                    .collect(Collectors.toList());
        } catch (final Exception e) {
            logger.debug(String.format("Failed to parse document %s as JSON", documentName));
        }

        try (final CSVParser csvParser = CSVParser.parse(content, CSVFormat.RFC4180)) {
            final CSVRecord record = csvParser.iterator().next();
            if (record == null) {
                throw new IllegalArgumentException(String.format("Document '%s' does not contain data", documentName));
            }

            // Columns past the end of the record are skipped silently: with {"lang": 3} and a
            // three-field record, 3 < 3 fails, so no lang attribute is produced.
            return attributeColumns.entrySet().stream()
                    .filter(attribute -> attribute.getValue() < record.size())
                    .map(attribute -> DocumentAttribute.descriptor()
                            .setName(attribute.getKey())
                            .setValue(record.get(attribute.getValue())))
                    .collect(Collectors.toList());
        } catch (final Exception e) {
            throw new SdkException(String.format("Cannot process file %s", documentName), e);
        }
    }

    @Override
    protected Document buildDocument(final String content,
                                     final String id,
                                     final DocumentParserConfigurationData parserConfigurationData,
                                     final String text,
                                     final List<Element.ElementDescriptor> attributeDescriptors) {
        // parserConfigurationData is not used; the document gets the parsed text, the raw content,
        // the merged descriptors, and the document name as its id.
        return new AutoMLClassificationDocument.Builder()
                .text(text)
                .content(content)
                .descriptors(attributeDescriptors)
                .id(id)
                .build();
    }

    public static class Builder {
        /**
         * Defaults: text from column 0 only, case kept, parts joined with " . ", no filters and no
         * post-create processors.
         */
        private int[] textIndices = {0};
        private boolean lowerCase = false;
        private String delimiter = " . ";
        private Map<String, Integer> attributeColumns;
        private List<Class<? extends XMLDocumentFilter>> filters = new ArrayList<>();
        private List<AutoMLProcessor> postCreateProcessors = new ArrayList<>();

        public Builder setTextIndices(final int[] textIndices) {
            this.textIndices = textIndices;
            return this;
        }

        public Builder setLowerCase(final boolean lowerCase) {
            this.lowerCase = lowerCase;
            return this;
        }

        public Builder setDelimiter(final String delimiter) {
            this.delimiter = delimiter;
            return this;
        }

        /**
         * Expects a JSON object that maps attribute names to integer column indices; the TypeToken
         * supplies the generic map type to Gson.
         */
        public Builder setAttributeColumnsJson(final String attributeColumnsJson) {
            final Type type = new TypeToken<Map<String, Integer>>() {

            }.getType();

            this.attributeColumns = GsonUtils.GSON.fromJson(attributeColumnsJson, type);
            return this;
        }

        public Builder filters(final List<Class<? extends XMLDocumentFilter>> filters) {
            this.filters = filters;

            return this;
        }

        /**
         * Adds a gold processor with its default settings; each call appends another instance.
         */
        public Builder createIeGolds() {
            postCreateProcessors.add(new AutoMLClassificationGoldProcessor());

            return this;
        }

        public AutoMLDocumentParser build() {
            // Ensures attributeColumns is never null, so the CSV attribute path can stream it
            // without a null check.
            if (MapUtils.isEmpty(attributeColumns)) {
                attributeColumns = Collections.emptyMap();
            }
            return new AutoMLClassificationDocumentParser(this);
        }
    }
}
