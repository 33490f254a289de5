/*
 * Shared pipeline for text-based AutoML parsers. process reads the text through the subclass, runs
 * the configured preprocessors, and then streams the text through freshly made XML filters into an
 * element handler. Along the way it collects descriptors from the subclass attributes, an optional
 * metadata file and the handler output. It then lets an optional descriptor processor adjust them,
 * asks the subclass to build the Document, and finally runs the post-create and configured
 * post-processors on it. Subclasses supply text extraction, attribute reading and document
 * building, and they may override parseDocumentText.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.GoldField;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.xerces.xni.parser.XMLDocumentFilter;

/**
 * Base class for AutoML document parsers.
 */
public abstract class AutoMLBaseDocumentParser // NOSONAR
    implements AutoMLDocumentParser {

  /**
   * Filter classes rather than instances. They are instantiated again on every process call, so no
   * filter object is shared between documents.
   */
  protected List<Class<? extends XMLDocumentFilter>> filters;
  protected List<AutoMLProcessor> postCreateProcessors;

  /**
   * Optional. It stays null with the two-argument constructor, and process then skips the
   * descriptor-processing step.
   */
  protected ElementDescriptorProcessor elementDescriptorProcessor;

  protected AutoMLBaseDocumentParser() {
  }

  protected AutoMLBaseDocumentParser(List<Class<? extends XMLDocumentFilter>> filters,
      List<AutoMLProcessor> postCreateProcessors) {
    // Both lists are copied, so later changes to the caller's lists do not affect this parser.
    this.filters = new ArrayList<>(filters);
    this.postCreateProcessors = new ArrayList<>(postCreateProcessors);
  }

  protected AutoMLBaseDocumentParser(List<Class<? extends XMLDocumentFilter>> filters,
      List<AutoMLProcessor> postCreateProcessors, ElementDescriptorProcessor elementDescriptorProcessor) {
    this(filters, postCreateProcessors);
    this.elementDescriptorProcessor = elementDescriptorProcessor;
  }

  /**
   * Document can be defined in different formats, e.g. json text message,
   * raw text inside csv messages. Implementations should be able to extract plain text from
   * input document.
   *
   * @param documentDefinition document definition containing the document content.
   * @return extract plain text from document content. Not null.
   */
  protected abstract String readDocumentText(DocumentDefinition documentDefinition);

  /**
   * Reads user-defined document attribute descriptors from the document definition.
   *
   * @param documentDefinition document definition containing information about document.
   * @return all user-defined attribute descriptors.
   */
  protected abstract List<Element.ElementDescriptor> readDocumentAttributeDescriptors(
      DocumentDefinition documentDefinition);

  /**
   * Build {@link Document} implementation from given
   * {@code documentDefinition} and other arguments.
   *
   * @param documentDefinition  container with raw content.
   * @param configurationData   configuration parameters.
   * @param processedText       document text that shall be used by the NLP algorithms.
   * @param elementDescriptors  list of element descriptors to be part of the document model
   * @return document. Not null.
   */
  protected abstract Document buildDocument(DocumentDefinition documentDefinition,
      DocumentParserConfigurationData configurationData, String processedText,
      List<Element.ElementDescriptor> elementDescriptors);

  /**
   * The order is fixed: preprocess, filter, collect descriptors, descriptor processing, build,
   * then post-process. The descriptor processor sees the filtered text, not the raw input.
   */
  @Override
  public Document process(DocumentDefinition documentDefinition, DocumentParserConfigurationData configurationData) {

    String documentText = readDocumentText(documentDefinition);
    documentText = applyPreProcessors(documentText, configurationData);

    try {
      List<XMLDocumentFilter> filters = instantiateFilters(this.filters);

      // By default the handler is given the configured gold fields and produces gold descriptors
      // itself.
      BaseAutoMLElementHandler handler = new AutoMLElementHandler(configurationData.getGoldFields());
      List<Element.ElementDescriptor> descriptors = new ArrayList<>(readDocumentAttributeDescriptors(documentDefinition));
      if (Objects.nonNull(configurationData.getMetadataDir())) {
        // With a metadata directory, the handler is replaced by one without gold fields, and golds
        // come only from that document's metadata file under the directory.
        handler = new AutoMLElementHandler();
        descriptors
            .addAll(readMetadataDescriptors(Paths.get(configurationData.getMetadataDir()).resolve(documentDefinition.getMetadataFileName()), configurationData.getGoldFields()));
      }

      documentText = parseDocumentText(documentText, filters, handler);
      // Handler descriptors are appended last, after the attribute and metadata descriptors.
      descriptors.addAll(handler.getDescriptors());

      if (elementDescriptorProcessor != null) {
        elementDescriptorProcessor.process(descriptors, documentText);
      }

      Document document = buildDocument(documentDefinition, configurationData, documentText, descriptors);

      runPostProcessors(document, configurationData);

      return document;
    } catch (Exception e) {
      throw new SdkException(String.format("Cannot process file %s", documentDefinition.getDocumentId()), e);
    }
  }

  /**
   * The file is expected to hold a JSON array of MetadataTagInfo objects read as UTF-8. An
   * IOException is reported without its original cause.
   */
  private List<GoldField.Descriptor> readMetadataDescriptors(Path metadataPath, Set<String> goldFields) {
    List<MetadataTagInfo> tags;
    try {
      String fileContent = FileUtils.readFileToString(metadataPath.toFile(), StandardCharsets.UTF_8);
      Type listType = new TypeToken<ArrayList<MetadataTagInfo>>() {
      }.getType();
      tags = GsonUtils.GSON.fromJson(fileContent, listType);
    } catch (IOException e) {
      throw new SdkException("Metadata cannot be read from file " + metadataPath);
    }
    return toGoldDescriptors(tags, goldFields);
  }

  /**
   * Keeps only tags whose name exactly equals a configured gold field. For example, with
   * goldFields {"total"}, tags named "total" and "Total" yield one descriptor, for "total". The
   * tag's own attributes are set first, then tagorder and tabnumber when present.
   */
  private static List<GoldField.Descriptor> toGoldDescriptors(List<MetadataTagInfo> tags, Set<String> goldFields) {

    List<GoldField.Descriptor> result = new ArrayList<>();
    tags.stream()
        .filter(m -> goldFields.stream().anyMatch(gf -> gf.equals(m.getName())))
        .forEach(m -> {
          GoldField.Descriptor descriptor = GoldField.descriptor()
              .setName(m.getName())
              .setValue(m.getDataValue())
              .setBegin(m.getResultBegin())
              .setEnd(m.getResultEnd());

          m.getAttributes().forEach(descriptor::setAttribute);
          if (m.getTagOrder() != null) {
            descriptor.setAttribute("tagorder", String.valueOf(m.getTagOrder()));
          }
          if (m.getTagNumber() != null) {
            descriptor.setAttribute("tabnumber", String.valueOf(m.getTagNumber()));
          }
          result.add(descriptor);
        });
    return result;
  }

  /**
   * Returns the text the handler gathered while the identity parser ran the filters. Subclasses
   * can override this to change the fallback when that text is empty.
   */
  protected String parseDocumentText(String documentText, List<XMLDocumentFilter> filters, BaseAutoMLElementHandler handler) {
    IeParser.newIdentityInstance()
        .addFilters(filters)
        .parse(documentText, handler);
    return handler.getText();
  }

  /**
   * Each class is looked up again by name and built through its declared no-argument constructor.
   * A filter class without one makes process fail with SdkException.
   */
  private static List<XMLDocumentFilter> instantiateFilters(List<Class<? extends XMLDocumentFilter>> clazzList)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException {

    List<XMLDocumentFilter> result = new ArrayList<>();
    for (Class clazz : clazzList) {
      Constructor constructor = Class.forName(clazz.getName()).getDeclaredConstructor();
      XMLDocumentFilter instance = (XMLDocumentFilter) constructor.newInstance();
      result.add(instance);
    }
    return result;
  }

  /**
   * Preprocessors run in configuration order, each one receiving the previous one's output.
   */
  private static String applyPreProcessors(String documentText, DocumentParserConfigurationData configurationData) {
    for (IPreprocessor preProcessor : configurationData.getPreProcessors()) {
      documentText = preProcessor.process(documentText);
    }
    return documentText;
  }

  /**
   * Processors given at construction run before those from the configuration, all against the same
   * Document.
   */
  private void runPostProcessors(Document document, DocumentParserConfigurationData configurationData) {
    postCreateProcessors
        .forEach(processor -> processor.process(document));

    configurationData
        .getPostProcessors()
        .forEach(processor -> processor.process(document));
  }
}
