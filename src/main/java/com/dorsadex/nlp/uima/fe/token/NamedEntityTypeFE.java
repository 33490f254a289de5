/*
 * Labels a token with the mention type of the first NamedEntityMention covering it, as a single
 * "ner[0]" feature, or "0" when there is none. Lookups go through one static covering-annotation
 * cache shared by every instance.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Iterables;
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

public class NamedEntityTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    private static final String FEATURE_NAME = "ner[0]";

    public static final String NO_TYPE = "0";

    public NamedEntityTypeFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        String namedEntityType = NO_TYPE;
        try {
            // Only the first covering mention is used; when several cover the token, their order
            // comes from the cache.
            Collection coveringAnnotations = cache.getCoveringAnnotations(document, NamedEntityMention.class, focusAnnotation);
            NamedEntityMention first = (NamedEntityMention) Iterables.getFirst(coveringAnnotations, null);
            // A mention with a null or empty type is treated like no mention at all.
            if (first != null && StringUtils.isNotEmpty(first.getMentionType())) {
                namedEntityType = first.getMentionType();
            }
        } catch (Exception e) {
            // Any failure during the lookup is printed and swallowed, so the feature is still
            // returned, with NO_TYPE.
            e.printStackTrace();
        }
        Feature feature = new Feature(FEATURE_NAME, namedEntityType);
        return Collections.singletonList(feature);
    }
}
