/*
 * Emits a single flag feature for a search annotation when the first focus annotation covering it
 * lies inside, but is not identical to, the first covering named entity of the configured type.
 * Both lookups go through the shared covering-annotation cache, and any failed lookup yields an
 * empty list. In first-in-document mode the flag is emitted only when no other mention of that
 * type lies in the span before the chosen mention, and the feature name gains a "_1stInDoc" part.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Generates feature that indicates if focus annotation (e.g. Token, Number) is smaller than named entity.
 * If multiple {@link NamedEntityMention}s covers {@link FOCUS_T} only first one is used.
 */
public class IsFocusAnnotationSmallerThanNerFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends BaseFeatureExtractor<SEARCH_T> {

    /**
     * Static, so every instance of this extractor reads covering lookups from the same cache.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    private Class<FOCUS_T> focusClass;
    private String nerType;
    private boolean isFistNerInDoc;

    public IsFocusAnnotationSmallerThanNerFE(String nerType, Class<FOCUS_T> focusAnnotationClass, boolean isFirstNerInDoc) {
        super("FSTN");
        this.focusClass = focusAnnotationClass;
        this.nerType = nerType;
        this.isFistNerInDoc = isFirstNerInDoc;
    }

    @Override
    public Collection<Feature> extract(Document document, SEARCH_T annotation) throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();
        Optional<FOCUS_T> focusOptional;
        // Only the first covering focus annotation is used; a search annotation with none gets no
        // features.
        if (!(focusOptional = cache.getCoveringAnnotations(document, focusClass, annotation).stream().findFirst()).isPresent()) {
            return result;
        }
        FOCUS_T focus = focusOptional.get();
        Optional<NamedEntityMention> mentionOptional;
        // The type match ignores case, so "person" and "PERSON" select the same mentions.
        if (!(mentionOptional = cache.getCoveringAnnotations(document, NamedEntityMention.class, focus).stream()
                .filter(m -> nerType.equalsIgnoreCase(m.getMentionType()))
                .findFirst()).isPresent()) {
            return result;
        }
        NamedEntityMention mention = mentionOptional.get();
        if (isFistNerInDoc) {
            Optional<NamedEntityMention> firstMentionOptional;
            // Any matching mention covered by the span from offset 0 to the chosen mention's begin
            // means the chosen one is not the first of its type, so nothing is emitted.
            if ((firstMentionOptional = document.selectCovered(NamedEntityMention.class, 0, mention.getBegin()).stream()
                    .filter(m -> nerType.equalsIgnoreCase(m.getMentionType())).findAny()).isPresent()) {
                return result;
            }
            if (isFocusSmallerThanNer(focus, mention)) {
                result.add(new Feature(getName() + "_1stInDoc_" + nerType + "_" + focusClass.getSimpleName(), "1"));
            }

        }
        else {
            if (isFocusSmallerThanNer(focus, mention)) {
                result.add(new Feature(getName() + "_" + nerType + "_" + focusClass.getSimpleName(), "1"));
            }
        }
        return result;
    }

    /**
     * True when the focus span lies within the mention and differs from it on at least one side.
     * Example with mention [10,20]: focus [12,20] passes the first test and [10,15] the second.
     * [10,20] fails both tests, and [8,15] fails because it starts before the mention.
     */
    public boolean isFocusSmallerThanNer(FOCUS_T annotation, NamedEntityMention mention) {
        if (annotation.getBegin() > mention.getBegin() && annotation.getEnd() <= mention.getEnd()
                || annotation.getEnd() < mention.getEnd() && annotation.getBegin() >= mention.getBegin()) {
            return true;
        }
        return false;
    }

}
