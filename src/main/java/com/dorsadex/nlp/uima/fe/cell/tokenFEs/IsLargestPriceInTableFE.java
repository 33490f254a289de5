/*
 * Emits "1" when the focus's price is not exceeded by any price in the table containing the focus.
 * The UIMA path picks the first "price" mention covering the focus, or else inside it. It converts
 * that mention with Utilities.convertToNum, finds the table with
 * SingleCoveringAnnotationCache.getFocusTable, and scans the table's price mentions. The SDK
 * extract reuses IsLargestPriceInDocumentFE.isLargestPrice, with the first covering table's
 * entities as the scope.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.nlp.uima.annotator.util.Utilities;
import com.dorsadex.nlp.uima.types.TableAnnotation;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

public class IsLargestPriceInTableFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "IsLargestPriceInTable";

    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

    public IsLargestPriceInTableFE() {
        super(FEATURE_NAME);
    }

    @Override
    public List<Feature> extract(final Document document, final FOCUS_T focusAnnotation) throws FeatureExtractorException {
        List<Feature> result = new ArrayList<>();

        NamedEntityMention focusMention = null;
        // Covering mentions are tried first. Covered ones are the fallback for a focus, such as a
        // cell, that contains its price.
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

        // An unconvertible focus price ends the method before the table lookup, with an empty
        // list.
        final double focusValue;
        try {
            focusValue = Utilities.convertToNum(focusMention.getCoveredText());
        } catch (NumberFormatException ex) {
            return Collections.emptyList();
        }

        final TableAnnotation table = SingleCoveringAnnotationCache.getFocusTable(document.getJCas(), focusAnnotation);
        // Without a covering table there is nothing to compare against, so no feature is given.
        if (table == null) { return Collections.emptyList(); }

        boolean isLargestComputed = true;
        final List<NamedEntityMention> priceMentions = document.selectCovered(NamedEntityMention.class, table);
        // The loop stops at the first strictly greater value. A price equal to the focus, as when
        // a table holds 50 twice, does not stop it, and unconvertible mentions are skipped.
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
     * Registers the focus-to-entity and focus-to-table lookups and the entities within tables,
     * used by isLargestPrice and the scope below.
     */
    @OnInit
    public void onInit(CacheBuilder cache, Class<? extends Element> focusClass) {
        cache.bidirectional(focusClass, NamedEntity.class);
        cache.bidirectional(focusClass, Table.class);
        cache.covered(NamedEntity.class, Table.class);
    }

    /**
     * The SDK form: the price entities of the table covering the focus element are compared.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(final com.dorsadex.vds.sdk.api.nlp.model.Document document, final Element element) {
        return IsLargestPriceInDocumentFE.isLargestPrice(getName(), document, element, focus -> {
            // With no covering table the scope is null, which isLargestPrice turns into no
            // feature. Otherwise only the first covering table is searched.
            List<Table> tables = document.findCovering(Table.class, focus);
            return tables.isEmpty() ? null : document.findCovered(NamedEntity.class, tables.get(0));
        });
    }
}
