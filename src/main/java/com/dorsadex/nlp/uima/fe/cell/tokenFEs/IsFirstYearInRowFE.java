/*
 * Emits "1" when the focus's year mention is the first year mention in its covering row. The year
 * mention is looked for first among mentions covering the focus, then among mentions inside it.
 * The row comes from the shared cache. A focus without a year mention, or without a row, gets an
 * empty list.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsFirstYearInRowFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "IsFirstYearInRow";
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public IsFirstYearInRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();

        NamedEntityMention mention = null;
        // The covered-mention fallback runs only when the cache gives null or an empty collection.
        // This lets a focus wider than a mention, such as a cell, still find one.
        Collection<NamedEntityMention> mentions =
                cache.getCoveringAnnotations(document, NamedEntityMention.class, focusAnnotation);
        if (mentions == null || mentions.isEmpty()) {
            mentions = document.selectCovered(NamedEntityMention.class, focusAnnotation);
        }
        for (NamedEntityMention mnt : mentions) {
            // Mention types match case-insensitively, and only the first "year" mention is kept. A
            // focus holding two years is judged by the first.
            if (mnt.getMentionType().equalsIgnoreCase("year")) {
                mention = mnt;
                break;
            }
        }
        if (mention == null) { return result; }

        Collection<RowAnnotation> rowAnnotations =
                cache.getCoveringAnnotations(document, RowAnnotation.class, focusAnnotation);
        RowAnnotation rowAnnotation = Iterables.getFirst(rowAnnotations, null);
        if (rowAnnotation == null) { return result; }

        NamedEntityMention firstYear = null;
        List<NamedEntityMention> rowNamedEntityMentions =
                document.selectCovered(NamedEntityMention.class, rowAnnotation);
        // Scanning the whole row picks its first "year" mention, in selectCovered order, as the
        // reference.
        for (NamedEntityMention nem : rowNamedEntityMentions) {
            if (nem.getMentionType().equalsIgnoreCase("year")) {
                firstYear = nem;
                break;
            }
        }

        // The mention is non-null here, so a row with no year found leaves firstYear null and the
        // check fails.
        if (mention.equals(firstYear)) {
            result.add(new Feature(getName(), "1"));
        }

        return result;
    }
}
