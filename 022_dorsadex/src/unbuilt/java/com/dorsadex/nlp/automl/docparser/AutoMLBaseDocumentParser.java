/*
 * Turns raw document content into a parsed Document in a fixed order of steps. First the subclass
 * extracts text, and the configured preprocessors run on it. Next, freshly created XML filters
 * feed an identity IeParser whose element handler collects text and descriptors. Attribute
 * descriptors from the raw content are merged with the handler's descriptors, the subclass builds
 * the Document, and post-processors run on it. Subclasses supply three hooks: text extraction,
 * attribute reading and document construction.
 */
package com.dorsadex.nlp.automl.docparser;

import com.dorsadex.nlp.uima.annotator.ie.IeParser;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.List;

import org.apache.xerces.xni.parser.XMLDocumentFilter;

public abstract class AutoMLBaseDocumentParser implements AutoMLDocumentParser {
    /**
     * Filter classes, not instances: process creates new objects from them for every document, so
     * filter state never carries over from one document to the next.
     */
    protected List<Class<? extends XMLDocumentFilter>> filters;
    protected List<AutoMLProcessor> postCreateProcessors;

    protected AutoMLBaseDocumentParser() {
    }

    protected AutoMLBaseDocumentParser(final List<Class<? extends XMLDocumentFilter>> filters,
                                       final List<AutoMLProcessor> postCreateProcessors) {
        // Both lists are copied, so later changes to the lists a builder passed in do not affect
        // this parser.
        this.filters = new ArrayList<>(filters);
        this.postCreateProcessors = new ArrayList<>(postCreateProcessors);
    }

    protected abstract String readDocumentText(String content, String documentName);

    protected abstract List<Element.ElementDescriptor> readDocumentAttributeDescriptors(String content, String documentName);

    protected abstract Document buildDocument(String content,
                                              String id,
                                              DocumentParserConfigurationData parserConfigurationData,
                                              String text,
                                              List<Element.ElementDescriptor> attributeDescriptors);

    @Override
    public Document process(final String content,
                            final String documentName,
                            final DocumentParserConfigurationData parserConfigurationData) {
        final String textContent = readDocumentText(content, documentName);
        // Text extraction and preprocessing run before the try block, so their exceptions reach
        // the caller without the SdkException wrapper.
        final String preprocessedContent = applyPreProcessors(textContent, parserConfigurationData);

        try {
            final List<XMLDocumentFilter> adaptedFilters = createFilters(filters);

            final BaseAutoMLElementHandler handler = new AutoMLElementHandler(parserConfigurationData.getGoldFields());
            final IeParser ieParser = IeParser.newIdentityInstance().addFilters(adaptedFilters);
            ieParser.parse(preprocessedContent, handler);

            final String parsedContent = handler.getText();

            // Attributes read from the raw content come first, followed by the descriptors the
            // handler collected while parsing.
            final List<Element.ElementDescriptor> allAttributeDescriptors = new ArrayList<>(
                    readDocumentAttributeDescriptors(content, documentName));
            allAttributeDescriptors.addAll(handler.getDescriptors());

            final Document document = buildDocument(
                    content, documentName, parserConfigurationData, parsedContent, allAttributeDescriptors);

            // Runs only after buildDocument, so every processor sees the complete document with
            // text and attributes in place.
            postProcess(document, parserConfigurationData);

            return document;
        } catch (final Exception ex) {
            throw new SdkException(String.format("Cannot process file %s", documentName), ex);
        }
    }

    private static List<XMLDocumentFilter> createFilters(
            final List<Class<? extends XMLDocumentFilter>> filters)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        final List<XMLDocumentFilter> result = new ArrayList<>();

        for (final Class<? extends XMLDocumentFilter> clazz : filters) {
            // Resolves the class by its name and calls its no-argument constructor; a class
            // without an accessible one throws here, and process wraps the error.
            final XMLDocumentFilter instance = (XMLDocumentFilter) Class.forName(clazz.getName()).newInstance();
            result.add(instance);
        }

        return result;
    }

    private static String applyPreProcessors(final String content,
                                             final DocumentParserConfigurationData parserConfigurationData) {
        String preprocessedContent = content;

        // Each preprocessor gets the previous one's output, so list order matters; with an empty
        // list the text comes back unchanged.
        for (final IPreprocessor preprocessor : parserConfigurationData.getPreProcessors()) {
            preprocessedContent = preprocessor.process(preprocessedContent);
        }

        return preprocessedContent;
    }

    private void postProcess(final Document document,
                             final DocumentParserConfigurationData parserConfigurationData) {
        // Processors given to the builder run before the configuration's post-processors.
        postCreateProcessors.forEach(processor -> processor.process(document));
        parserConfigurationData.getPostProcessors().forEach(processor -> processor.process(document));
    }
}
