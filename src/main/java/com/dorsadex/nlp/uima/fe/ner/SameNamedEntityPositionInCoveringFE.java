/*
 * Gives a named entity mention its 1-based rank among mentions of the same type inside the first
 * covering annotation of the configured class. The covering annotation comes from the shared
 * cache. The mentions to rank come from getNamedEntities, which subclasses can override to change
 * the counting order. The result is one feature named after the mention type, whose value is the
 * rank as a string.
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Generates 1,2,3... if the NE is the 1st, 2nd, 3d... NE of its type in the first covering {@code coveringClass} annotation.
 */
public class SameNamedEntityPositionInCoveringFE<SEARCH_T extends Annotation> extends BaseFeatureExtractor<NamedEntityMention> {

    private static final String FEATURE_NAME = "NER_POSITION";
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    private Class<SEARCH_T> coveringClass;

    public SameNamedEntityPositionInCoveringFE(Class<SEARCH_T> coveringClass) {
        super(FEATURE_NAME);
        this.coveringClass = coveringClass;
    }

    @Override
    public Collection<Feature> extract(Document document, NamedEntityMention mention) throws FeatureExtractorException {
        String mentionType = mention.getMentionType();
        Optional<SEARCH_T> coveringOptional;
        // A mention with no covering annotation of the configured class gets no features.
        if (!(coveringOptional = cache.getCoveringAnnotations(document, coveringClass, mention)
                .stream()
                .findFirst()).isPresent()) {
            return Collections.emptyList();
        }
        // Counts same-type mentions up to and including the mention itself. Example: for PER a,
        // ORG b, PER c in list order, mention c gets 2. If the mention is never met, the count is
        // the total of its type. The type match is case-sensitive.
        int i = 0;
        for (NamedEntityMention namedEntityMention : getNamedEntities(document.getJCas(), coveringOptional.get())) {
            if (namedEntityMention.getMentionType().equals(mentionType)) {
                i++;
            }
            if (namedEntityMention.equals(mention)) {
                break;
            }
        }
        String featureName = Feature.createName(getName(), mentionType);
        return Collections.singletonList(new Feature(featureName, String.valueOf(i)));
    }

    /**
     * Hook for the counting order; here it is the order JCasUtil.selectCovered returns.
     */
    protected List<NamedEntityMention> getNamedEntities(JCas cas, SEARCH_T coveringAnnotation) {
        return JCasUtil.selectCovered(cas, NamedEntityMention.class, coveringAnnotation);
    }
}
