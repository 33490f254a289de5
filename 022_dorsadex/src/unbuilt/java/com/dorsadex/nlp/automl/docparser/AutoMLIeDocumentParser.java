/*
 * Parses information-extraction documents. JSON input supplies text parts and attributes, and
 * anything that fails as JSON is treated as plain text with no attributes. The built document also
 * carries the field infos from the parser configuration. A minimal Builder sets filters and can
 * add the processor that turns gold fields into chunks.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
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

    private AutoMLIeDocumentParser() {
    }

    private AutoMLIeDocumentParser(final Builder builder) {
        super(builder.filters, builder.postCreateProcessors);
    }

    @Override
    protected String readDocumentText(final String content, final String documentName) {
        try {
            final JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);

            // Text parts are joined with no separator, so the parts ab and cd give abcd.
            return String.join("", document.getTextParts());
        } catch (final Exception e) {
            // Any exception on the JSON path means the whole raw content is used as the document
            // text.
            logger.debug(String.format("Failed to parse document %s as JSON", documentName));

            return content;
        }
    }

    @Override
    protected List<Element.ElementDescriptor> readDocumentAttributeDescriptors(final String content,
                                                                               final String documentName) {
        try {
            final JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);

            return document.getAttributes()
                    .entrySet().stream()
                    .map(entry -> DocumentAttribute.descriptor()
                            .setName(entry.getKey())
                            .setValue(entry.getValue()))
                    .collect(Collectors.toList());
        } catch (final Exception e) {
            logger.debug(String.format("Failed to parse document %s as JSON", documentName));
        }

        // Non-JSON input yields no attributes rather than an error.
        return Collections.emptyList();
    }

    @Override
    protected Document buildDocument(final String content,
                                     final String id,
                                     final DocumentParserConfigurationData parserConfigurationData,
                                     final String text,
                                     final List<Element.ElementDescriptor> attributeDescriptors) {
        // Unlike the classification parser, this parser copies the configuration's field infos
        // into the document.
        return new AutoMLIeDocument.Builder()
                .text(text)
                .content(content)
                .descriptors(attributeDescriptors)
                .id(id)
                .fieldsInfo(parserConfigurationData.getFieldInfos())
                .build();
    }

    public static final class Builder {
        private List<Class<? extends XMLDocumentFilter>> filters = new ArrayList<>();
        private List<AutoMLProcessor> postCreateProcessors = new ArrayList<>();

        public final Builder filters(final List<Class<? extends XMLDocumentFilter>> filters) {
            this.filters = filters;

            return this;
        }

        /**
         * Each call appends one more gold-to-chunk processor.
         */
        public final Builder createIeGolds() {
            postCreateProcessors.add(new AutoMLGoldFieldToChunkProcessor());

            return this;
        }

        public final AutoMLDocumentParser build() {
            return new AutoMLIeDocumentParser(this);
        }
    }
}
