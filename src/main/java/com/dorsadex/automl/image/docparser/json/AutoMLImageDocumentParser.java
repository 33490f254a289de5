/*
 * Turns an image document into an AutoML image document. The content is first read as JSON with
 * either an inline image or a URL to download, plus optional attributes and gold bounding boxes.
 * If that parse fails, the whole raw content is used as the image. Failures while loading the
 * image are rethrown as they are. Any other JSON failure quietly falls through to the raw-content
 * path. Both paths finish in buildDocument, which keeps the original content next to the resolved
 * image text.
 */
package com.dorsadex.automl.image.docparser.json;

import com.google.common.collect.Lists;
import com.dorsadex.UrlUtils;
import com.dorsadex.document.AutoMLImageDocument;
import com.dorsadex.document.result.GoldImage;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Image parser handles 2 types of the document:
 *
 * 1) Document with image stored in the content body.
 * 2) Document with URL to the image stored in the content body.
 */
public class AutoMLImageDocumentParser implements AutoMLDocumentParser {
  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  @Override
  public Document process(DocumentDefinition documentDefinition, DocumentParserConfigurationData configurationData) {
    String content = documentDefinition.getDocumentContent();
    String documentId = documentDefinition.getDocumentId();
    try {
      ImageJsonDocument imageJsonDocument = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), ImageJsonDocument.class);

      String documentText;
      try {
        // A non-empty inline image wins, and the URL is used only when image is null or empty. For
        // example, {"image":"","url":"u"} downloads from u.
        documentText = StringUtils.isNotEmpty(imageJsonDocument.getImage()) ? imageJsonDocument.getImage() :
            new UrlUtils().downloadBinaryContentFromUrl(imageJsonDocument.getUrl());
      } catch (Exception e) {
        // Wrapping this as SdkException matters: the catch below rethrows it, so a bad URL is
        // reported instead of being misread as raw image input.
        throw new SdkException(String.format("Cannot load image for file %s", documentId), e);
      }
      List<Element.ElementDescriptor> descriptors = Lists.newArrayList();

      // Attribute descriptors are added before gold descriptors. A missing attributes object
      // contributes nothing.
      descriptors.addAll(imageJsonDocument.getAttributes() == null ? Collections.emptyList() : imageJsonDocument.getAttributes().entrySet().stream()
          .map(entry -> DocumentAttribute.descriptor()
              .setName(entry.getKey())
              .setValue(entry.getValue()))
          .collect(Collectors.toList()));
      // Each gold bounding box becomes its own GoldImage descriptor. A null or empty golds list
      // adds none.
      descriptors.addAll(imageJsonDocument.getGolds() == null || imageJsonDocument.getGolds().isEmpty() ? Collections.emptyList() : imageJsonDocument.getGolds().stream()
          .map(entry -> GoldImage.descriptor()
              .setBoundingBox(entry))
          .collect(Collectors.toList()));
      return buildDocument(content, documentText, documentId, descriptors);
    } catch (SdkException e) {
      // Rethrown so an image-load error is not swallowed by the generic catch below and turned
      // into the raw-content fallback.
      throw e;
    } catch (Exception e) {
      // Reached for non-JSON content, or when Gson returns null for empty input and the getters
      // then throw. Control continues to the raw-content path.
      logger.debug("Can't parse image document as json. Probably image is in the input");
    }

    try {
      // The entire unparsed content is treated as the image, and no attributes or golds are
      // attached.
      ImageJsonDocument imageJsonDocument = new ImageJsonDocument(content);
      return buildDocument(content, imageJsonDocument.getImage(), documentId, Collections.emptyList());
    } catch (Exception e) {
      throw new SdkException(String.format("Cannot process file %s", documentDefinition.getDocumentId()), e);
    }
  }


  private static List<Element.ElementDescriptor> attributeDescriptors(ImageJsonDocument jsonDocument) {
    if (jsonDocument.getAttributes() == null) {
      return Collections.emptyList();
    }
    return jsonDocument.getAttributes().entrySet()
        .stream()
        .map(entry -> DocumentAttribute.descriptor()
            .setName(entry.getKey())
            .setValue(entry.getValue()))
        .collect(Collectors.toList());
  }

  private static List<Element.ElementDescriptor> goldDescriptors(ImageJsonDocument jsonDocument) {
    if (jsonDocument.getGolds() == null || jsonDocument.getGolds().isEmpty()) {
      return Collections.emptyList();
    }
    return jsonDocument.getGolds()
        .stream()
        .map(e -> GoldImage.descriptor()
            .setBoundingBox(e)).collect(Collectors.toList());
  }


  /**
   * text carries the image data, whether inline, downloaded or raw, while content keeps the
   * untouched input.
   */
  private static Document buildDocument(String documentContent, String documentText, String documentId, List<Element.ElementDescriptor> descriptors) {
    return new AutoMLImageDocument.Builder()
        .text(documentText)
        .content(documentContent)
        .descriptors(descriptors)
        .id(documentId)
        .build();
  }
}
