/*
 * Turns a document definition into an AutoMLIeDocument. The content is read as JSON where
 * possible: the text parts are joined to form the text, and each attribute becomes an attribute
 * descriptor. Content that fails to parse is used as the text as it stands, with no attributes.
 * The nested Builder collects filters, post-create processors and an element descriptor processor,
 * and passes them to the base parser's constructor.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLIeDocumentParser extends AutoMLBaseDocumentParser {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  protected AutoMLIeDocumentParser() {
  }

  protected AutoMLIeDocumentParser(Builder builder) {
    // Hands the builder's current lists and processor to the base parser, so later changes to the
    // builder's lists are not part of this call.
    super(builder.filters, builder.postCreateProcessors, builder.elementDescriptorProcessor);
  }

  @Override
  protected String readDocumentText(DocumentDefinition documentDefinition) {
    try {
      // Any failure here falls back to the raw content. That includes malformed JSON and a parsed
      // document whose text parts are null, since String.join then throws.
      JsonDocument document = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
      // Parts are joined with no separator, so ["Total: ", "42"] yields "Total: 42"; any spacing
      // must already be inside the parts.
      return String.join("", document.getTextParts());
    } catch (Exception e) {
      logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
      // Content that is not JSON is used verbatim as the document text.
      return documentDefinition.getDocumentContent();
    }
  }

  @Override
  protected List<Element.ElementDescriptor> readDocumentAttributeDescriptors(DocumentDefinition documentDefinition) {
    try {
      JsonDocument document = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
      // Each attribute map entry becomes one descriptor, with the key as name and the map value as
      // value; an attribute map that is null or missing ends in the empty-list fallback.
      return document.getAttributes().entrySet().stream()
              .map(entry -> DocumentAttribute.descriptor()
                      .setName(entry.getKey())
                      .setValue(entry.getValue()))
              .collect(Collectors.toList());
    } catch (Exception e) {
      logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
      return Collections.emptyList();
    }
  }

  @Override
  protected Document buildDocument(DocumentDefinition documentDefinition, DocumentParserConfigurationData configurationData, String documentText, List<Element.ElementDescriptor> elementDescriptors) {
    // The raw definition content is kept next to the derived text, so both are available on the
    // built document.
    return new AutoMLIeDocument.Builder()
            .text(documentText)
            .content(documentDefinition.getDocumentContent())
            .descriptors(elementDescriptors)
            .id(documentDefinition.getDocumentId())
            .fieldsInfo(configurationData.getFieldInfos())
            .build();
  }

  public static class Builder {

    private List<Class<? extends XMLDocumentFilter>> filters = new ArrayList<>();
    protected List<AutoMLProcessor> postCreateProcessors = new ArrayList<>();
    /**
     * The default pattern's alternatives are the empty string and runs of control, punctuation,
     * whitespace or horizontal-space characters.
     */
    protected ElementDescriptorProcessor elementDescriptorProcessor = new GoldFieldDescriptorProcessor("^$|[\\p{Cntrl}\\p{Punct}\\p{Space}\\h]+");

    /**
     * Replaces the whole filter list, whereas addProcessor appends to the processor list.
     */
    public Builder filters(List<Class<? extends XMLDocumentFilter>> filters) {
      this.filters = filters;
      return this;
    }

    public Builder createGolds() {
      // Appends, so its position among processors follows call order.
      return addProcessor(new AutoMLGoldFieldToChunkProcessor());
    }

    public Builder addProcessor(AutoMLProcessor processor) {
      this.postCreateProcessors.add(processor);
      return this;
    }

    public Builder elementDescriptorProcessor(ElementDescriptorProcessor elementDescriptorProcessor) {
      this.elementDescriptorProcessor = elementDescriptorProcessor;
      return this;
    }

    /**
     * A parser is only ever built through the protected constructor, which reads the builder's
     * fields.
     */
    public AutoMLDocumentParser build() {
      return new AutoMLIeDocumentParser(this);
    }
  }
}
