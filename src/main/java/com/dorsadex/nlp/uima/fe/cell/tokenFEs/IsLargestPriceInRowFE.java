/*
 * Emits "1" when the focus's price is not exceeded by any price in the row containing the focus.
 * The UIMA path takes the first "price" mention covering the focus, or else inside it, converts it
 * with Utilities.convertToNum, and gets the row from SingleCoveringAnnotationCache.getFocusRow. It
 * then scans that row's price mentions. The SDK extract hands the same comparison to
 * IsLargestPriceInDocumentFE.isLargestPrice, with a scope holding the entities of the first
 * covering row.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.RowAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsLargestPriceInRowFE<FOCUS_T extends Annotation>
        extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "IsLargestPriceInRow";

    private static final CoveringAnnotationCache cache =
            SingleCoveringAnnotationCache.getCache();

    public IsLargestPriceInRowFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(final Document document, final FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();

        NamedEntityMention focusMention = null;
        // Mentions covering the focus are preferred. The covered lookup runs only when the cache
        // gives null or nothing.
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

        // The price is converted before the row is looked up, so an unreadable focus price returns
        // early without that lookup.
        final double focusValue;
        try {
            focusValue = Utilities.convertToNum(focusMention.getCoveredText());
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        // A focus outside any row gets no feature, rather than being compared against the whole
        // document.
        RowAnnotation row =
                SingleCoveringAnnotationCache.getFocusRow(document.getJCas(), focusAnnotation);
        if (row == null) { return Collections.emptyList(); }

        boolean isLargestComputed = true;
        List<NamedEntityMention> priceMentions =
                document.selectCovered(NamedEntityMention.class, row);
        // Only a strictly greater price clears the flag. In a row of 30, 30 and 7, both 30s get
        // the feature. Price texts that do not convert are skipped.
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

    /**
     * Registers the focus-to-entity and focus-to-row lookups and the entities within rows, which
     * the SDK scope and isLargestPrice query.
     */
    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        cache.bidirectional(focusClass, NamedEntity.class);
        cache.bidirectional(focusClass, Row.class);
        cache.covered(NamedEntity.class, Row.class);
    }

    /**
     * The SDK form: the price entities of the row covering the focus element are compared.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(final com.dorsadex.vds.sdk.api.nlp.model.Document document, final Element element) {
        return IsLargestPriceInDocumentFE.isLargestPrice(getName(), document, element, focus -> {
            // Returning null when no row covers the focus makes isLargestPrice give no feature.
            // Otherwise only the first covering row's entities are compared.
            List<Row> rows = document.findCovering(Row.class, focus);
            return rows.isEmpty() ? null : document.findCovered(NamedEntity.class, rows.get(0));
        });
    }
}
