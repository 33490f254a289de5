package com.dorsadex.vds.sdk.nlp.component.annotator.ner;

import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.List;

/**
 * Base named entity annotator: each entity found by {@link #findNERs(Document)} is added to the document
 * as a {@link NamedEntity} of the annotator's mention type.
 */
public abstract class BaseNerAnnotator implements Annotator<Document> {

    public static final double HIGH_CONFIDENCE = 1d;

    protected String mentionType;

    protected BaseNerAnnotator(String mentionType) {
        this.mentionType = mentionType;
    }

    @Override
    public void process(Document document) {
        for (ElementDTO element : findNERs(document)) {
            createElement(document, element, mentionType);
        }
    }

    /**
     * Finds the entities of the document.
     *
     * @param document document to search in
     * @return entities with document offsets
     */
    protected abstract List<ElementDTO> findNERs(Document document);

    protected void createElement(Document sourceDocument, ElementDTO element, String mentionType) {
        sourceDocument.add(NamedEntity.descriptor()
                .setType(mentionType)
                .setScore(HIGH_CONFIDENCE)
                .setBegin(element.getStart())
                .setEnd(element.getEnd()));
    }

    public String getMentionType() {
        return mentionType;
    }

    /**
     * A found entity: its text and its span (end exclusive).
     */
    public static class ElementDTO {
        private String text;
        private int start;
        private int end;

        public ElementDTO(int start, int end) {
            this(null, start, end);
        }

        public ElementDTO(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }

        public String getText() {
            return text;
        }

        public int getStart() {
            return start;
        }

        public void setStart(int start) {
            this.start = start;
        }

        public int getEnd() {
            return end;
        }

        public void setEnd(int end) {
            this.end = end;
        }

        @Override
        public String toString() {
            return text + "[" + start + "," + end + "]";
        }
    }
}
