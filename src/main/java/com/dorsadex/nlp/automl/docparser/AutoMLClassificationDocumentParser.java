/*
 * Classification parser that extracts document text and attributes from one of three inputs. The
 * first is JSON with text parts. The second is JSON with a URL to download. The third is a single
 * CSV record whose text columns and attribute columns come from Builder settings. Text and
 * attributes are read independently, each trying JSON first and CSV second. It replaces the base
 * text parsing so that empty filter output falls back to the preprocessed text.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.common.annotations.VisibleForTesting;
import com.google.gson.reflect.TypeToken;
import com.dorsadex.UrlUtils;
import com.dorsadex.document.AutoMLClassificationDocument;
import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.docparser.ReaderUtils;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.lang3.StringUtils;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Document parser that is designed to behave as classification document parser.
 * <p>
 * Can work with following input formats:
 * <p>
 * <ul>
 * <li><code>json</code> structure, containing document text parts and attributes</li>
 * <li><code>json</code> structure, containing document url with document text and attributes</li>
 * <li><code>csv</code> structure with text columns and attribute columns</li>
 * </ul>
 */
public class AutoMLClassificationDocumentParser // NOSONAR
    extends AutoMLBaseDocumentParser {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  /**
   * Zero-based CSV column indexes whose values are joined into the document text. The default is
   * {0}.
   */
  private int[] textIndices;
  private boolean lowerCase;
  private String delimiter;
  /**
   * Maps attribute name to CSV column index. build() makes sure it is never null.
   */
  private Map<String, Integer> attributeColumns;

  protected AutoMLClassificationDocumentParser() {
  }

  protected AutoMLClassificationDocumentParser(Builder builder) {
    super(builder.filters, builder.postCreateProcessors);
    this.textIndices = builder.textIndices;
    this.lowerCase = builder.lowerCase;
    this.delimiter = builder.delimiter;
    this.attributeColumns = builder.attributeColumns;
  }

  /**
   * JSON text parts take priority. When they are null or empty, the JSON url is downloaded and
   * used as a single part. An IOException from that download ends processing, while any other JSON
   * failure falls through to CSV parsing.
   */
  @Override
  protected String readDocumentText(DocumentDefinition documentDefinition) {
    try {
      JsonDocument jsonDocument = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
      List<String> textParts;
      if (CollectionUtils.isNotEmpty(jsonDocument.getTextParts())) {
        textParts = jsonDocument.getTextParts();
      } else {
        String documentText = fetchUrlContent(jsonDocument);
        textParts = Collections.singletonList(documentText);
      }

      return ReaderUtils.getDocumentText(textParts, delimiter, lowerCase);
    } catch (IOException e) {
      throw new SdkException(String.format("Cannot process file %s", documentDefinition.getDocumentId()), e);
    } catch (Exception e) {
      logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
    }

    // The content must be exactly one RFC 4180 record. If a second record exists, the raw content
    // is returned as the text without column selection.
    try (CSVParser csvParser = CSVParser.parse(documentDefinition.getDocumentContent(), CSVFormat.RFC4180)) {
      CSVRecord record = csvParser.iterator().next();
      if (record == null) {
        throw new IllegalArgumentException("Document '" + documentDefinition.getDocumentId() + "' does not contain any data");
      }
      if (csvParser.iterator().hasNext()) {
        logger.debug("Failed to parse document {} as CSV", documentDefinition.getDocumentId());
        return documentDefinition.getDocumentContent();
      }
      // Picks the configured columns in order. For example, with textIndices {0,2} and the record
      // a,b,c, the parts are [a, c], which are then joined using delimiter and lowerCase. An index
      // past the record size ends in SdkException.
      List<String> textParts = Arrays.stream(textIndices)
          .mapToObj(record::get)
          .collect(Collectors.toList());

      return ReaderUtils.getDocumentText(textParts, delimiter, lowerCase);

    } catch (Exception e) {
      throw new SdkException(String.format("Cannot process file %s", documentDefinition.getDocumentId()), e);
    }
  }

  /**
   * Any failure while reading JSON attributes, including non-JSON content or a missing attributes
   * object, falls through to reading the CSV columns.
   */
  @Override
  protected List<Element.ElementDescriptor> readDocumentAttributeDescriptors(DocumentDefinition documentDefinition) {
    try {
      JsonDocument jsonDocument = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
      return jsonDocument.getAttributes().entrySet().stream()
          .map(entry -> DocumentAttribute.descriptor()
              .setName(entry.getKey())
              .setValue(entry.getValue()))
          .collect(Collectors.toList());
    } catch (Exception e) {
      logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
    }

    try (CSVParser csvParser = CSVParser.parse(documentDefinition.getDocumentContent(), CSVFormat.RFC4180)) {
      CSVRecord record = csvParser.iterator().next();
      if (record == null) {
        throw new IllegalArgumentException("Document '" + documentDefinition.getDocumentId() + "' does not contain data");
      }

      // Columns beyond the record are skipped without error. For example, {"lang":3} on a
      // three-column record adds no descriptor.
      return attributeColumns.entrySet().stream()
          // Making sure that there is an attribute value is in the record
          .filter(e -> e.getValue() < record.size())
          .map(entry -> DocumentAttribute.descriptor()
              .setName(entry.getKey())
              .setValue(record.get(entry.getValue())))
          .collect(Collectors.toList());

    } catch (Exception e) {
      throw new SdkException(String.format("Cannot process file %s", documentDefinition.getDocumentId()), e);
    }
  }

  @Override
  protected Document buildDocument(DocumentDefinition documentDefinition,
      DocumentParserConfigurationData configurationData, String processedText,
      List<Element.ElementDescriptor> elementDescriptors) {
    return new AutoMLClassificationDocument.Builder()
        .text(processedText)
        .content(documentDefinition.getDocumentContent())
        .descriptors(elementDescriptors)
        .id(documentDefinition.getDocumentId())
        .build();
  }

  /**
   * When the filters leave only blank text, the preprocessed input is returned instead, so the
   * document text is never emptied by filtering.
   */
  @Override
  protected String parseDocumentText(String documentText, List<XMLDocumentFilter> filters, BaseAutoMLElementHandler handler) {
    IeParser.newIdentityInstance()
        .addFilters(filters)
        .parse(documentText, handler);
    return StringUtils.isNotBlank(handler.getText()) ? handler.getText() : documentText;
  }

  @VisibleForTesting
  private static String fetchUrlContent(JsonDocument jsonDocument) throws IOException {
    return new UrlUtils().downloadContentFromUrl(jsonDocument.getUrl());
  }

  /**
   * Builder class.
   */
  public static class Builder {
    /**
     * Defaults: text from column 0, case kept, and parts joined with " . ".
     */
    private int[] textIndices = new int[] { 0 };
    private boolean lowerCase = false;
    private String delimiter = " . ";
    protected Map<String, Integer> attributeColumns;
    private List<Class<? extends XMLDocumentFilter>> filters = new ArrayList<>();
    private List<AutoMLProcessor> postCreateProcessors = new ArrayList<>();

    public Builder setTextIndices(int[] textIndices) {
      this.textIndices = textIndices;
      return this;
    }

    public Builder setLowerCase(boolean lowerCase) {
      this.lowerCase = lowerCase;
      return this;
    }

    public Builder setDelimiter(String delimiter) {
      this.delimiter = delimiter;
      return this;
    }

    /**
     * Sets attribute columns.
     *
     * @param json json.
     * @return self.
     */
    public Builder setAttributeColumnsJson(String json) {
      // Expects a JSON object mapping attribute names to column indexes, such as {"lang":1}.
      Type mapType = new TypeToken<Map<String, Integer>>() {
      }.getType();
      attributeColumns = GsonUtils.GSON.fromJson(json, mapType);
      return this;
    }

    /**
     * Sets fields filters.
     *
     * @param filters filters.
     * @return self
     */
    public Builder filters(List<Class<? extends XMLDocumentFilter>> filters) {
      // Replaces the filter list instead of appending to it.
      this.filters = filters;
      return this;
    }

    public Builder createGolds() {
      // Each call appends another gold processor, so calling this twice runs it twice.
      this.postCreateProcessors.add(new AutoMLClassificationGoldProcessor());
      return this;
    }

    public AutoMLDocumentParser build() {
      // A null or empty mapping becomes an empty map, so attribute reading can stream it without a
      // null check.
      if (MapUtils.isEmpty(attributeColumns)) {
        attributeColumns = Collections.emptyMap();
      }
      return new AutoMLClassificationDocumentParser(this);
    }
  }
}
