/*
 * Turns a stored document definition into an AutoML IE document. readDocumentText reads the
 * content as JSON and returns either its joined text parts or the text downloaded from its URL,
 * and falls back to the raw content when parsing fails. readDocumentAttributeDescriptors maps the
 * JSON attribute map to descriptors the same way, returning an empty list on failure.
 * buildDocument then combines that text, the descriptors, the raw content and the configured field
 * infos. Each reader parses the content on its own, so a malformed document falls back in both.
 * The nested Builder collects the filters, post-create processors and element descriptor processor
 * passed to the base class.
 */
package com.dorsadex.nlp.automl.docparser;

import com.google.common.annotations.VisibleForTesting;
import com.dorsadex.UrlUtils;
import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.xerces.xni.parser.XMLDocumentFilter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AutoMLIeDocumentParser extends AutoMLBaseDocumentParser {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected AutoMLIeDocumentParser() {
    }

    /**
     * Hands the builder's three settings to the base constructor as they are, without copying them
     * here.
     */
    protected AutoMLIeDocumentParser(Builder builder) {
        super(builder.filters, builder.postCreateProcessors, builder.elementDescriptorProcessor);
    }

    @Override
    protected String readDocumentText(DocumentDefinition documentDefinition) {
        try {
            JsonDocument document = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
            // Text parts are joined with no separator, e.g. ["Total: ", "42"] gives "Total: 42";
            // only when there are none does the text come from the document's URL.
            if (CollectionUtils.isNotEmpty(document.getTextParts())) {
                return String.join("", document.getTextParts());
            } else {
                return downloadContent(document);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(String.format("Failed to download content of document %s", documentDefinition.getDocumentId()), e);
        } catch (Exception e) {
            // Any other failure, such as content that is not JSON, is logged at debug level only,
            // and the raw content string becomes the document text.
            logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
            return documentDefinition.getDocumentContent();
        }
    }

    @Override
    protected List<Element.ElementDescriptor> readDocumentAttributeDescriptors(DocumentDefinition documentDefinition) {
        try {
            JsonDocument document = GsonUtils.GSON.fromJson(documentDefinition.getDocumentContent(), JsonDocument.class);
            // Each attribute entry becomes one descriptor, with the entry's key as name and its
            // value as value; any exception while parsing or reading the attributes yields an
            // empty list instead.
            return document.getAttributes().entrySet()
                    .stream()
                    .map(e -> DocumentAttribute.descriptor().setName(e.getKey()).setValue(e.getValue()))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            logger.debug(String.format("Failed to parse document %s as JSON", documentDefinition.getDocumentId()));
            return Collections.emptyList();
        }
    }

    @Override
    protected Document buildDocument(DocumentDefinition definition, DocumentParserConfigurationData data,
                                     String text, List<Element.ElementDescriptor> documentAttributeDescriptors) {
        // The document keeps both the derived text and the original content string; field infos
        // come from the configuration data, not from the definition.
        return new AutoMLIeDocument.Builder()
                .text(text)
                .content(definition.getDocumentContent())
                .descriptors(documentAttributeDescriptors)
                .id(definition.getDocumentId())
                .fieldsInfo(data.getFieldInfos())
                .build();
    }

    @VisibleForTesting
    private static String downloadContent(final JsonDocument document) throws IOException {
        return new UrlUtils().downloadContentFromUrl(document.getUrl());
    }

    public static class Builder {

        /**
         * Filter classes default to none; filters(...) replaces this list with the caller's
         * reference rather than appending to it.
         */
        private List<Class<? extends XMLDocumentFilter>> filters = new ArrayList<>();
        /**
         * Post-create processors accumulate in the order createGolds and addProcessor are called.
         */
        protected List<AutoMLProcessor> postCreateProcessors = new ArrayList<>();
        /**
         * Default descriptor processor, given a pattern that matches either an empty string or a
         * run of control, punctuation or whitespace characters.
         */
        protected ElementDescriptorProcessor elementDescriptorProcessor = new GoldFieldDescriptorProcessor("^$|[\\p{Cntrl}\\p{Punct}\\p{Space}\\h]+");

        public Builder() {
        }

        public AutoMLIeDocumentParser.Builder filters(List<Class<? extends XMLDocumentFilter>> filters) {
            this.filters = filters;
            return this;
        }

        public AutoMLIeDocumentParser.Builder createGolds() {
            // Shortcut that appends a gold-field-to-chunk processor after any processors already
            // added.
            return addProcessor(new AutoMLGoldFieldToChunkProcessor());
        }

        public AutoMLIeDocumentParser.Builder addProcessor(AutoMLProcessor processor) {
            postCreateProcessors.add(processor);
            return this;
        }

        public AutoMLIeDocumentParser.Builder elementDescriptorProcessor(ElementDescriptorProcessor elementDescriptorProcessor) {
            this.elementDescriptorProcessor = elementDescriptorProcessor;
            return this;
        }

        public AutoMLDocumentParser build() {
            return new AutoMLIeDocumentParser(this);
        }
    }
}
