/*
 * Emits one boolean feature telling whether the focus annotation lies inside a named-entity
 * mention of a chosen type. The shared covering-annotation cache supplies the NamedEntityMention
 * annotations that cover the focus, and extract scans them until one matches.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class AnnotationXContainsNERTypeY<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "annXCntnsNERY-";
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    private String mentionType;

    public AnnotationXContainsNERTypeY(String mentionType) {
        // The feature name carries the type, so "price" yields "annXCntnsNERY-price", and each
        // instance tests a single type.
        super(FEATURE_NAME + mentionType);
        this.mentionType = mentionType;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        boolean found = false;
        for (final NamedEntityMention entityMention : cache.getCoveringAnnotations(document, NamedEntityMention.class, annotation)) {
            // Mentions with a null or empty type are skipped, and the comparison ignores case, so
            // "PRICE" matches "price".
            if (entityMention != null
                    && StringUtils.isNotEmpty(entityMention.getMentionType())
                    && entityMention.getMentionType().equalsIgnoreCase(mentionType)) {
                found = true;
                break;
            }
        }
        // Exactly one feature is returned; it is false when no covering mention matched or none
        // exist.
        return Collections.singletonList(new Feature(getName(), found));
    }
}
