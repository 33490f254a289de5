/*
 * Emits one boolean feature that tells whether a mention of the first type appears, and then a
 * mention of the second type appears at it or later, among the named-entity mentions that the
 * shared covering-annotation cache returns for the focus annotation, in the order the cache
 * returns them. Types compare case-insensitively, and mentions with an empty type are skipped.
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

public class NerXRelativeToNerY<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {


    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    public String firstMentionType;
    public String secondMentionType;

    NerXRelativeToNerY(String firstmention, String secondmention) {
        // The name joins the fixed prefix with both types: "ORG" and "MONEY" give
        // "annotationXContainsNERY-ORG-MONEY", so each type pair gets its own feature name.
        super("annotationXContainsNERY" + "-" + firstmention + "-" + secondmention);
        this.firstMentionType = firstmention;
        this.secondMentionType = secondmention;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        Collection<NamedEntityMention> coveringAnnotations = cache.getCoveringAnnotations(document, NamedEntityMention.class, annotation);

        boolean contains = false;
        boolean encountered1stMention = false;
        for (NamedEntityMention mention : coveringAnnotations) {
            if (mention != null && StringUtils.isNotEmpty(mention.getMentionType())){
                // Once set, the flag stays set, so order matters: with first type ORG and second
                // type MONEY, mentions [MONEY, ORG] give false and [ORG, MONEY] give true.
                if (mention.getMentionType().equalsIgnoreCase(firstMentionType))
                    encountered1stMention = true;

                // This runs after the flag update on the same mention, so when both types are
                // equal a single mention of that type is enough.
                if (encountered1stMention && mention.getMentionType().equalsIgnoreCase(secondMentionType)) {
                    contains = true;
                    break;
                }
            }
        }
        // An empty mention collection gives a false feature rather than no feature.
        return Collections.singletonList(new Feature(getName(), contains));
    }

}
