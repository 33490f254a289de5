/*
 * Turns an extraction result document into final result text by re-parsing it with a document
 * parser and re-attaching the extracted fields and document attributes. originalDocResult selects
 * one of two paths. The preprocessed path renders the document as tagged XML and parses it with
 * only the configured field infos, keeping field positions unchanged. The plain-text path maps
 * each field's offsets from the document text onto the plain text of the content, merges them as
 * tags with the content's non-extraction tags, and parses that with the full parser configuration.
 * Both paths end in FinalResultsProcessor.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.automl.annotator.ie.BaseIeXmlOutputProcessor;
import com.dorsadex.automl.annotator.relations.TaggedTextService;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.automl.docparser.TagDTO;
import com.dorsadex.nlp.uima.TagUtils;
import com.dorsadex.nlp.uima.annotator.ie.InsertMetadataTagHandler;
import com.dorsadex.nlp.uima.annotator.ie.TagHandler;
import com.dorsadex.nlp.uima.preprocessor.TextPartsPreprocessor;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.delta.PositionDeltaComputator;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Field;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;

/**
 * Transforms extraction model output specific for document parser results.
 */
public class DocumentGeneratorResultTransformer implements AutoMLTransformer<Document> {

    private final AutoMLDocumentParser parser;
    private final DocumentDefinitionGenerator documentDefinitionGenerator = new DocumentDefinitionGenerator();
    private final DocumentParserConfigurationData parserConfiguration;
    /**
     * Defaults to false, and the two-argument constructor leaves it false, which selects the
     * preprocessed-text path.
     */
    private boolean originalDocResult = false;

    public DocumentGeneratorResultTransformer(AutoMLDocumentParser parser,
                                              DocumentParserConfigurationData parserConfiguration,
                                              boolean originalDocResult) {
        this.parser = parser;
        this.parserConfiguration = parserConfiguration;
        this.originalDocResult = originalDocResult;
    }

    public DocumentGeneratorResultTransformer(AutoMLDocumentParser parser,
                                              DocumentParserConfigurationData parserConfiguration) {
        this.parser = parser;
        this.parserConfiguration = parserConfiguration;
    }

    @Override
    public String process(Document document) {
        if (originalDocResult) {
            return getResultForPlainText(document);
        }
        return getResultForPreprocessedText(document);
    }

    public String getResultForPreprocessedText(Document document) {
        String taggedDocumentContent = new BaseIeXmlOutputProcessor().process(document);
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(taggedDocumentContent, document.getId());
        Collection<DocumentAttribute> documentAttributes = document.findAll(DocumentAttribute.class);

        // Only the field infos from parserConfiguration are passed, in a fresh configuration; the
        // plain-text path passes the whole configuration.
        Document taggedDocument = parser.process(documentDefinition, new DocumentParserConfigurationData.Builder().fieldInfos(parserConfiguration.getFieldInfos()).build());

        Collection<Field> extractedFields = document.findAll(Field.class);
        // The input document's fields are added to the parsed document with their begin and end
        // unchanged.
        extractedFields.forEach(field -> {
            Field.Descriptor fieldDescriptor = getFieldDescriptor(field);
            taggedDocument.add(fieldDescriptor);
        });

        // Document attributes are copied by name and value only.
        documentAttributes.forEach(attribute -> taggedDocument.add(
                DocumentAttribute.descriptor()
                        .setName(attribute.getName())
                        .setValue(attribute.getValue()))
        );

        return new FinalResultsProcessor().process(taggedDocument);
    }

    private String getResultForPlainText(Document document) {
        // The fields' offsets refer to document.getText(), and they are mapped below onto this
        // plain text of the raw content.
        String plainText = DocumentParserUtils.getPlainText(document.getContent());

        Collection<Field> extractedFields = document.findAll(Field.class);
        Collection<Field.Descriptor> descriptors = new ArrayList<>();
        extractedFields.forEach(field -> {
            Field.Descriptor fieldDescriptor = getFieldDescriptorWithOriginalPositions(field, document.getText(), plainText);
            descriptors.add(fieldDescriptor);
        });

        String docContent = new TextPartsPreprocessor().process(document.getContent());
        // Passes a copy of the descriptors, so the tagging step and the later adds work on
        // separate lists.
        String taggedDocumentContent = getTaggedTextContent(docContent, plainText, new ArrayList<>(descriptors));
        DocumentDefinition documentDefinition = new DocumentDefinition.Builder()
                .documentContent(taggedDocumentContent)
                .documentId(document.getId())
                .subModelResults(Collections.emptyMap())
                .build();

        Collection<DocumentAttribute> documentAttributes = document.findAll(DocumentAttribute.class);

        Document taggedDocument = parser.process(documentDefinition, parserConfiguration);
        // The descriptors added here carry the remapped positions, not the positions from the
        // input fields.
        descriptors.forEach(taggedDocument::add);

        documentAttributes.forEach(attribute -> taggedDocument.add(
                DocumentAttribute.descriptor()
                        .setName(attribute.getName())
                        .setValue(attribute.getValue())));

        return new FinalResultsProcessor().process(taggedDocument);
    }

    private Field.Descriptor getFieldDescriptor(Field field) {
        Field.Descriptor fieldDescriptor = Field.descriptor()
                .setBegin(field.getBegin())
                .setEnd(field.getEnd())
                .setScore(field.getScore())
                .setName(field.getName())
                .setValue(field.getValue());
        // Copies every field attribute into the descriptor, so later puts of "begin" or "end"
        // override attributes of the same name.
        field.getAttributes().forEach(fieldDescriptor::setAttribute);
        return fieldDescriptor;
    }

    private String getTaggedTextContent(String documentContent, String plainText, List<Field.Descriptor> fields) {
        TagHandler tagHandler = DocumentParserUtils.parseXML(documentContent, new InsertMetadataTagHandler());

        // The shift is the length of the text parsed out of the content minus the plain text
        // length, and it is added to every field offset. For example, 110 against 100 chars gives
        // 10, so a field at 5..12 becomes a tag at 15..22; a shorter parsed text gives a negative
        // shift.
        int shiftSize = tagHandler.getText().length() - plainText.length();
        List<Tag> fieldTags = fields.stream()
                .map(field -> new Tag(field.getName(), "", field.getAttributes(), field.getBegin() + shiftSize, field.getEnd() + shiftSize))
                .collect(Collectors.toList());

        // The content's existing extraction tags are dropped so that the field tags replace them
        // instead of duplicating them.
        List<Tag> allTags = mergeTags(tagHandler.getTags(), fieldTags);

        TaggedTextService taggedTextService = new TaggedTextService();
        List<TagDTO> tagDTOS = allTags.stream().map(TagDTO::new).collect(Collectors.toList());
        return taggedTextService.tagDocument(tagHandler.getText(), tagDTOS);
    }

    private Field.Descriptor getFieldDescriptorWithOriginalPositions(Field field, String revisedContent, String originalContent) {
        // Built per field from the document text (revised) and the plain text (original).
        // computeDelta gives the offset change at a position.
        PositionDeltaComputator deltaComputator = new PositionDeltaComputator(revisedContent, originalContent);

        Field.Descriptor fieldDescriptor = getFieldDescriptor(field);
        // For example, a field beginning at 20 with a delta of -3 gets originalBegin 17.
        int originalBegin = field.getBegin() + deltaComputator.computeDelta(field.getBegin());
        fieldDescriptor.setBegin(originalBegin);
        // The remapped begin is also written into the descriptor's attribute map as a string,
        // overriding any copied "begin" attribute; "end" is handled the same way below.
        fieldDescriptor.getAttributes().put("begin", String.valueOf(originalBegin));

        int originalEnd = field.getEnd() + deltaComputator.computeDelta(field.getEnd());
        fieldDescriptor.setEnd(originalEnd);
        fieldDescriptor.getAttributes().put("end", String.valueOf(originalEnd));

        return fieldDescriptor;
    }

    /**
     * Returns the non-extraction document tags followed by the field tags. commons-collections
     * ListUtils.union keeps the first list's order and then appends the second.
     */
    private List<Tag> mergeTags(List<Tag> documentTags, List<Tag> fields) {
        List<Tag> tags = documentTags.stream().filter(tag -> !TagUtils.isExtractionTag(tag)).collect(Collectors.toList());
        return ListUtils.union(tags, fields);
    }
}
