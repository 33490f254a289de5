/*
 * For each focus annotation and each named-entity type present in its page, computes the character
 * gap to the nearest mention of that type. The gap is divided by the page length and floored to
 * four decimals, and when a document has no pages the whole document is the scope. Both the UIMA
 * and SDK paths compute every value when a document starts and keep them in per-document maps that
 * extract reads. Those maps are cleared when the document completes.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

@DependsOn({Page.class, NamedEntity.class})
@FeatureName(DistanceToNearestNerTypeFE.FEATURE_NAME)
public class DistanceToNearestNerTypeFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {

    public static final String FEATURE_NAME = "DisToNer";
    // Keyed by focus position; a TreeMultimap keeps each focus's (type, distance) pairs sorted and
    // drops exact duplicates.
    private Multimap<Position, Pair<String,Double>> featureMap = TreeMultimap.create();

    public DistanceToNearestNerTypeFE() {
        super(FEATURE_NAME);
    }

    @Override
    public void onStart(Document dataPoint, Class<FOCUS_T> annClass) {
        super.onStart(dataPoint, annClass);
        Collection<? extends Annotation> targetAnns = selectTargetAnnotations(dataPoint);

        for (Annotation targetAnn : targetAnns) {
            // groupingBy creates a type entry only when it has at least one mention, so each list
            // passed on is non-empty.
            Map<String, List<NamedEntityMention>> nerMentionsByType = dataPoint.selectCovered(
                        NamedEntityMention.class, targetAnn).stream()
                    .collect(Collectors.groupingBy(NamedEntityMention::getMentionType));
            List<FOCUS_T> focusAnns = dataPoint.selectCovered(annClass, targetAnn);
            // Page length is the divisor that turns gaps into fractions of the page.
            int elementLength = targetAnn.getEnd() - targetAnn.getBegin();
            for (Map.Entry<String, List<NamedEntityMention>> entry : nerMentionsByType.entrySet()) {
                String nerType = entry.getKey();
                recordNearestDistances(focusAnns, nerType, entry.getValue(), elementLength);
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document dataPoint, FOCUS_T focusAnnotation)
            throws FeatureExtractorException {
        // A position with no recorded pairs gives an empty collection and thus no features.
        Collection<Pair<String, Double>> minDistances = featureMap.get(Position.of(focusAnnotation));
        if (minDistances == null) {
            return Collections.emptyList();
        }
        Set<Feature> features = new HashSet<>();
        for (Pair<String, Double> pair : minDistances) {
            String group = pair.getLeft();
            Double distance = pair.getRight();
            // One feature per NER type, named from this extractor's name and the type, with the
            // normalised distance as its value.
            features.add(new Feature(Feature.createName(getName(), group),
                    distance));
        }
        return features;
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    private static Collection<? extends Annotation> selectTargetAnnotations(Document doc) {
        Collection<PageAnnotation> collection = doc.select(PageAnnotation.class);
        // Without any PageAnnotation the document annotation becomes the single scope, so
        // distances are then relative to the whole text.
        return collection.isEmpty() ? Collections.singleton(doc.getDocumentAnnotaion()) : collection;
    }

    // Returns the number of characters between two spans after ordering them by begin; overlapping
    // or touching spans give 0. For [5,10] and [15,20] the gap is 15 - 10 = 5, and for [5,20] and
    // [10,12] it is max(10 - 20, 0) = 0.
    private int gapBetween(Position ann1, Position ann2) {
        if (ann1.getBegin() > ann2.getBegin()) {
            // normalize input so ann1 is before ann2
            return gapBetween(ann2, ann1);
        }
        return Math.max(ann2.getBegin() - ann1.getEnd(), 0);
    }

    // Walks focus annotations and mentions together in one pass instead of comparing every pair,
    // which gives the nearest mention only when both lists are in document order. For each focus
    // it keeps advancing while the next mention is strictly closer, then either moves onto it or
    // steps back.
    private void recordNearestDistances(List<FOCUS_T> focusAnns, String nerType,
            List<NamedEntityMention> ners, int elemLength) {
        ListIterator<NamedEntityMention> nerIter = ners.listIterator();
        // Cannot fail, because the list holds at least one mention.
        Position nerPos = Position.of(nerIter.next());
        for (Annotation focusAnn : focusAnns) {
            Position focusAnnPos = Position.of(focusAnn);
            int minValue = gapBetween(nerPos, focusAnnPos);
            if (nerIter.hasNext()) {
                Position curNerPos = Position.of(nerIter.next());
                int curValue = gapBetween(curNerPos, focusAnnPos);
                // Stops at the first mention that is not strictly closer, so a tie keeps the
                // earlier mention.
                while (minValue > curValue && nerIter.hasNext()) {
                    minValue = curValue;
                    nerPos = curNerPos;
                    curNerPos = Position.of(nerIter.next());
                    curValue = gapBetween(curNerPos, focusAnnPos);
                }
                // When the loop ended only because mentions ran out, the last mention may still be
                // the closer one.
                if (minValue > curValue) {
                    minValue = curValue;
                    nerPos = curNerPos;
                } else {
                    // Steps back so the next focus annotation still sees this mention.
                    nerIter.previous();
                }
            }
            addDistanceFeature(focusAnnPos, nerType, minValue, elemLength);
        }
    }

    private void addDistanceFeature(Position focusAnnPos, String nerType, int minValue,
            int elemLength) {
        // A gap of 37 on a page of 1000 characters gives 0.037, which FLOOR keeps as 0.0370;
        // further digits are cut, never rounded up.
        featureMap.put(focusAnnPos, Pair.of(nerType, BigDecimal.valueOf((double) minValue / elemLength)
                .setScale(4, RoundingMode.FLOOR).doubleValue()));
    }

    /**
     * Per-document state of the SDK form: focus element to NER type to the distance feature value.
     */
    private final Map<Element, Map<String, Double>> elementFeatureMap = new HashMap<>();

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document, Class<? extends Element> focusClass) {
        // Page elements define the scopes, with Content elements used when there are no pages.
        Collection<? extends Element> pages = document.findAll(Page.class);
        if (pages.isEmpty()) {
            pages = document.findAll(Content.class);
        }
        for (Element page : pages) {
            int elementLength = page.getEnd() - page.getBegin();
            Map<String, List<NamedEntity>> nersByType = document.findCovered(NamedEntity.class, page).stream()
                    .collect(Collectors.groupingBy(NamedEntity::getType));
            for (Element focus : document.findCovered(focusClass, page)) {
                Position focusPos = Position.of(focus.getBegin(), focus.getEnd());
                nersByType.forEach((nerType, ners) -> {
                    // Scans every mention of the type for each focus, so no ordering is needed.
                    // The list is non-empty, so getAsInt cannot fail.
                    int minValue = ners.stream()
                            .mapToInt(ner -> gapBetween(Position.of(ner.getBegin(), ner.getEnd()), focusPos))
                            .min().getAsInt();
                    elementFeatureMap.computeIfAbsent(focus, f -> new HashMap<>()).put(nerType,
                            BigDecimal.valueOf((double) minValue / elementLength).setScale(4, RoundingMode.FLOOR).doubleValue());
                });
            }
        }
    }

    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        return elementFeatureMap.getOrDefault(element, Collections.emptyMap()).entrySet().stream()
                .map(entry -> new com.dorsadex.vds.sdk.api.nlp.fe.Feature(FEATURE_NAME + "_" + entry.getKey(), entry.getValue()))
                .collect(Collectors.toList());
    }

    @OnDocumentComplete
    public void onDocumentComplete() {
        elementFeatureMap.clear();
    }
}
