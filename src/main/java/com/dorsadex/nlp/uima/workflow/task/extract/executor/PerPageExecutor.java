/*
 * Runs field extraction page by page but returns a document parsed from the whole content. The raw
 * content is cut into page-tagged chunks, and each chunk is parsed on its own and must yield
 * exactly one Page. Each chunk then goes through the extraction consumer, and its fields are
 * shifted by the begin offset of the matching Page in the full parse. The collected fields are
 * optionally cut down to the single best-scoring one, then added to the full document, which is
 * returned.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.executor;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PerPageExecutor extends BasePipelineExecutor {

    /**
     * DOTALL lets a page span line breaks, and the lazy match stops each chunk at the first
     * closing tag. Group 1 keeps both the opening and closing tags in the chunk.
     */
    private static final Pattern PAGE_PATTERN = Pattern.compile("(<page(.+?)</page>)", Pattern.DOTALL);
    /**
     * When false, only one field survives across all pages; when true, every field found on every
     * page is kept.
     */
    private final boolean isMultiValueField;
    private DocumentDefinitionGenerator documentDefinitionGenerator = new DocumentDefinitionGenerator();

    public PerPageExecutor(final AutoMLDocumentParser parser, final DocumentParserConfigurationData parserConfiguration,
                           final Consumer<Document> feExtractionPipeline, final boolean isMultiValueField) {
        super(parser, parserConfiguration, feExtractionPipeline);

        this.isMultiValueField = isMultiValueField;
    }

    public Document execute(final DocumentDefinition documentDefinition) {
        // The full content is parsed first, so the returned document covers every page, not a
        // single chunk, and each chunk's fields are shifted by its page's begin in it.
        Document fullDocument = parser.process(documentDefinition, parserConfiguration);
        // Chunks and full-document Pages are paired by position, the nth chunk with the nth Page.
        // The full parse must therefore hold at least as many Pages as there are chunks, or next()
        // throws NoSuchElementException.
        final Iterator<Page> fullPages = fullDocument.findAll(Page.class).iterator();
        // Text outside page tags is never sent to extraction. Content with no page tags yields no
        // chunks, so the full document comes back with no fields added.
        final List<String> pagesContent = splitIntoPages(documentDefinition.getDocumentContent());
        List<Field> fields = new ArrayList<>();
        for (final String pageContent : pagesContent) {
            // Each chunk reuses the parent's document id, so the per-page parse stays tied to the
            // same document.
            final DocumentDefinition documentDefinitionPerPage = documentDefinitionGenerator
                    .prepareDocumentDefinition(pageContent, documentDefinition.getDocumentId());
            Document documentPerPage = parser.process(documentDefinitionPerPage, parserConfiguration);
            final Collection<Page> pages = documentPerPage.findAll(Page.class);
            // Each page chunk must parse to exactly one Page, the one of the full document whose
            // begin shifts the field offsets.
            if (pages.size() != 1) {
                throw new IllegalArgumentException("Single page should be extracted from PerPageExecutor");
            }
            final Page currentPage = fullPages.next();
            fields.addAll(processPage(documentPerPage, currentPage));
        }
        // For example, page fields scored 0.4 and 0.9 leave only the 0.9 field. If there are no
        // fields at all, the list becomes empty.
        if (!isMultiValueField) {
            fields = fields.stream().max(Comparator.comparing(Field::getScore))
                    .map(Collections::singletonList).orElse(Collections.emptyList());
        }
        // Fields are rebuilt as descriptors because they belong to the per-page documents. Their
        // spans are already shifted into full-document coordinates.
        fields.forEach(field -> {
            Field.Descriptor fieldDescriptor = createFieldDescriptor(field);
            fullDocument.add(fieldDescriptor);
        });
        return fullDocument;
    }

    /**
     * Copies the name, span, value, score and every attribute, so the field added to the full
     * document matches the shifted page field.
     */
    private Field.Descriptor createFieldDescriptor(final Field field) {
        final Field.Descriptor fieldDescriptor = Field.descriptor()
                .setBegin(field.getBegin())
                .setEnd(field.getEnd())
                .setValue(field.getValue())
                .setScore(field.getScore())
                .setName(field.getName());
        field.getAttributes().forEach(fieldDescriptor::setAttribute);
        return fieldDescriptor;
    }

    /**
     * Runs extraction on the page document, then replaces each field with a shifted copy. Returns
     * the shifted copies held by the page document.
     */
    private Collection<Field> processPage(final Document document, final Page currentPage) {
        // process returns the same instance it was given, so processedDocument and document are
        // one object, and the shifted fields are added to it.
        final Document processedDocument = process(document);

        final Collection<Field> fields = processedDocument.findAll(Field.class);
        final Iterator<Field> fieldsIterator = fields.iterator();
        while (fieldsIterator.hasNext()) {
            final Field oldField = fieldsIterator.next();

            modifyFieldPositions(document, currentPage, oldField);
        }
        // The document is queried again because the shifted copies replaced the originals.
        return document.findAll(Field.class);
    }

    /**
     * Adds a copy whose span is moved by the page's begin and removes the original. For example,
     * with pageBegin 1200 a field at 15..22 becomes 1215..1222. Name, value, score and attributes
     * carry over unchanged.
     */
    private void modifyFieldPositions(Document document, Page currentPage, Field oldField) {
        final int pageBegin = currentPage.getBegin();

        final Field.Descriptor newFieldDescriptor = Field.descriptor()
                .setName(oldField.getName())
                .setBegin(pageBegin + oldField.getBegin())
                .setEnd(pageBegin + oldField.getEnd())
                .setValue(oldField.getValue())
                .setScore(oldField.getScore());

        oldField.getAttributes().forEach(newFieldDescriptor::setAttribute);
        document.add(newFieldDescriptor);
        document.remove(oldField);
    }

    /**
     * Returns the chunks in document order, one per match of PAGE_PATTERN.
     */
    private List<String> splitIntoPages(final String document) {
        final Matcher matcher = PAGE_PATTERN.matcher(document);
        final List<String> pages = new ArrayList<>();
        while (matcher.find()) {
            pages.add(matcher.group(1));
        }
        return pages;
    }

}
