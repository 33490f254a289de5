/*
 * Emits "1" when the focus's price is not exceeded by any other price in the whole document. The
 * UIMA path takes the first "price" mention covering the focus, or else inside it. It converts the
 * mention with Utilities.convertToNum and scans every price mention of the document. The SDK
 * extract delegates to the static isLargestPrice, which the row and table extractors call with a
 * narrower scope function.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.function.Function;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsLargestPriceInDocumentFE<FOCUS_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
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
        // The covered lookup is a fallback, used only when no mention covers the focus, such as a
        // cell that contains a price.
        Collection<NamedEntityMention> mentions =
                cache.getCoveringAnnotations(document, NamedEntityMention.class, focusAnnotation);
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


        // A focus price that convertToNum cannot read produces no feature, not a failure.
        final double focusValue;
        try {
            focusValue = Utilities.convertToNum(focusMention.getCoveredText());
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        boolean isLargestComputed = true;
        Collection<NamedEntityMention> priceMentions =
                document.select(NamedEntityMention.class);
        // Only a strictly greater value clears the flag, so with prices 12, 12 and 9 both 12s get
        // the feature. Mentions whose text does not convert are passed over.
        for (NamedEntityMention mention : priceMentions) {
            if (!mention.getMentionType().equalsIgnoreCase("price")) {
                continue;
            }
            try {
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

    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        // Registers focus-to-entity lookups in both directions, matching the findCovering and
        // findCovered calls that isLargestPrice makes on the focus.
        cache.bidirectional(focusClass, NamedEntity.class);
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(final com.dorsadex.vds.sdk.api.nlp.model.Document document, final Element element) {
        // This scope ignores the focus and returns every entity in the document, so it never
        // returns null.
        return isLargestPrice(getName(), document, element, focus -> document.findAll(NamedEntity.class));
    }

    /**
     * The SDK form shared by the row and table extractors: takes the first price entity covering
     * the focus element, or else inside it, and gives featureName (value 1) when no price entity in
     * the focus element's scope converts to a greater value. A focus without a convertible price,
     * or without a scope (null), gets no feature.
     */
    static Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> isLargestPrice(String featureName,
            com.dorsadex.vds.sdk.api.nlp.model.Document document, Element focus,
            Function<Element, Collection<NamedEntity>> scope) {
        // As in the UIMA path, covering entities come first and covered ones serve only as the
        // fallback.
        List<NamedEntity> mentions = document.findCovering(NamedEntity.class, focus);
        if (mentions.isEmpty()) {
            mentions = document.findCovered(NamedEntity.class, focus);
        }
        NamedEntity focusMention = mentions.stream()
                .filter(mention -> "price".equalsIgnoreCase(mention.getType()))
                .findFirst().orElse(null);
        if (focusMention == null) { return Collections.emptyList(); }

        final double focusValue;
        try {
            focusValue = Utilities.convertToNum(focusMention.getText());
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        // A null scope means the focus lies outside any region to compare against, which the row
        // and table extractors use when no row or table covers it.
        Collection<NamedEntity> priceMentions = scope.apply(focus);
        if (priceMentions == null) { return Collections.emptyList(); }
        for (NamedEntity mention : priceMentions) {
            if (!"price".equalsIgnoreCase(mention.getType())) {
                continue;
            }
            try {
                // The method returns at the first strictly greater price. Equal values and
                // unconvertible texts leave the result unchanged.
                if (Utilities.convertToNum(mention.getText()) > focusValue) {
                    return Collections.emptyList();
                }
            } catch (NumberFormatException ignored) {
                // ignored
            }
        }
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(featureName, 1.0));
    }
}
