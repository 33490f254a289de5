package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Emits "1" when the focus's first price mention is not exceeded by any price mention anywhere in
 * the document.
 */
public class IsLargestPriceInDocumentFE<FOCUS_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T> {
    public static final String FEATURE_NAME = "ILPID";
    private static final CoveringAnnotationCache cache =
            SingleCoveringAnnotationCache.getCache();

    public IsLargestPriceInDocumentFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();

        NamedEntityMention focusMention = null;
        Collection<NamedEntityMention> mentions =
                cache.getCoveringAnnotations(document, NamedEntityMention.class, focusAnnotation);
        // Covering mentions are preferred. When there are none, the mentions inside the focus are
        // used.
        if (mentions == null || mentions.isEmpty()) {
            mentions = document.selectCovered(NamedEntityMention.class, focusAnnotation);
        }
        for (NamedEntityMention mnt : mentions) {
            if (mnt.getMentionType().equalsIgnoreCase("price")) {
                focusMention = mnt;
                break;
            }
        }
        if (focusMention == null) { return Collections.emptyList(); }


        final double focusValue;
        try {
            // If the focus price cannot be converted, no feature is emitted. It is not treated as
            // largest.
            focusValue = Utilities.convertToNum(focusMention.getCoveredText());
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        boolean isLargestComputed = true;
        Collection<NamedEntityMention> priceMentions =
                document.select(NamedEntityMention.class);
        // The scan includes the focus mention itself. Because the comparison is strict, the focus
        // cannot disqualify itself, and equal prices keep the feature.
        for (NamedEntityMention mention : priceMentions) {
            if (!mention.getMentionType().equalsIgnoreCase("price")) {
                continue;
            }
            try {
                // Other prices that cannot be converted are skipped and cannot disqualify the
                // focus.
                double value = Utilities.convertToNum(mention.getCoveredText());
                if (value > focusValue) {
                    isLargestComputed = false;
                    break;
                }
            } catch (NumberFormatException ignored) {
                // ignored
            }
        }

        if (isLargestComputed) {
            result.add(new Feature(getName(), "1"));
        }

        return result;
    }
}
