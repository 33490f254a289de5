/*
 * Turns the entities a subclass finds in the document text into ClearTK NamedEntityMention
 * annotations. process calls findNERs once per CAS and walks the results in the order returned. It
 * drops any entity that overlaps one already annotated and writes the rest with their own mention
 * type or the subclass default, scored with confidence.
 */
package com.dorsadex.nlp.uima.ner;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ne.type.NamedEntityMention;

public abstract class BaseNerAnnotator extends JCasAnnotator_ImplBase {
    protected String mentionType;
    /**
     * Written as the score of every mention this class creates.
     */
    protected Double confidence = 1.0d;

    @Override
    public void initialize(UimaContext uContext) throws ResourceInitializationException {
        super.initialize(uContext);
    }

    public void process(JCas jcas) throws AnalysisEngineProcessException {
        String document = jcas.getDocumentText();
        // Character offsets already covered by an accepted entity. Earlier entries in the findNERs
        // list win, so once "New York" at [0,8) is accepted, a later "York" at [4,8) is skipped.
        Set<Integer> occupied = new HashSet<>();
        List<NER> entities = findNERs(document);
        for (NER entity : entities) {
            int start = entity.start;
            int end = entity.end;
            boolean ignore = false;
            for (int i = start; i < end; i++) {
                if (occupied.contains(i)) {
                    ignore = true;
                    break;
                }
            }
            if (ignore)
                continue;
            for (int i = start; i < end; i++) {
                occupied.add(i);
            }

            String entityType = entity.getMentionType();

            // A per-entity type set through NER.setMentionType takes precedence; otherwise the
            // annotator's own type is used.
            if (entityType == null || entityType.isEmpty()) {
                entityType = getMentionType();
            }

            NamedEntityMention annotation = new NamedEntityMention(jcas);
            annotation.setBegin(entity.start);
            annotation.setEnd(entity.end);
            annotation.setMentionType(entityType);
            annotation.setScore(confidence);
            annotation.addToIndexes();
        }
    }

    protected abstract String getMentionType();

    public void setMentionType(String mentionType) {
        this.mentionType = mentionType;
    }

    protected abstract List<NER> findNERs(String document);

    /**
     * Inner rather than static, so it is created through an annotator instance; start and end form
     * a half-open range, since process treats end as exclusive.
     */
    public class NER {
        private String text;
        final int start;
        final int end;
        protected String mentionType;

        NER(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
            this.mentionType = null;
        }

        public String getText() {
            return text;
        }

        public String getMentionType() {
            return mentionType;
        }

        public NER setMentionType(String mentionType) {
            this.mentionType = mentionType;
            return this;
        }

        @Override
        public String toString() {
            return "" + text + " [" + start + "-" + end + ']';
        }
    }
}
