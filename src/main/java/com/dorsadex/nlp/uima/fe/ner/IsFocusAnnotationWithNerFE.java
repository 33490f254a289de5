/*
 * Precomputes, per document, which named entity types each focus annotation falls under, using
 * search annotations as the link. onStart takes each search annotation with its covered mentions
 * and records every mention type against the position of each focus annotation covered by that
 * search annotation. extract only reads that map and onComplete empties it, so onStart must run
 * before extract for every document. In first-in-document mode the earliest mention of each type
 * is recorded with its type prefixed by "1stInDoc_".
 */
package com.dorsadex.nlp.uima.fe.ner;

import com.google.common.collect.Multimap;
import com.google.common.collect.TreeMultimap;
import com.dorsadex.vds.nlp.Position;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;
import org.cleartk.ne.type.NamedEntityMention;

/**
 * Generates feature that indicates that from indexed type of annotation specified by {@link SEARCH_T} contains NamedEntityMention annotation.
 * The name of {@link Feature} is concatenation of the extractor name "_" {@link NamedEntityMention#getMentionType()} "_" simple name of {@link SEARCH_T}
 */
@Deprecated
public class IsFocusAnnotationWithNerFE<SEARCH_T extends Annotation, FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    private static final String FEATURE_NAME = "FWN";

    private Class<SEARCH_T> searchClass;
    private boolean isFistNerInDoc;
    /**
     * TreeMultimap keeps the values for a position sorted and drops repeats, so a type seen
     * several times under one position yields one feature. Focus annotations with equal positions
     * share entries.
     */
    private Multimap<Position, String> featureMap = TreeMultimap.create();

    public IsFocusAnnotationWithNerFE(Class<SEARCH_T> searchClass, boolean isFirstNerInDoc) {
        // The name includes the search class and 1 or 0 for the mode, so two instances that differ
        // only in mode get distinct names.
        super(Feature.createName(FEATURE_NAME, searchClass.getSimpleName(), (isFirstNerInDoc ? "1" : "0")));
        this.searchClass = searchClass;
        this.isFistNerInDoc = isFirstNerInDoc;
    }

    @Override
    public void onStart(Document document, Class<FOCUS_T> focusClass) {
        super.onStart(document, focusClass);
        Set<NamedEntityMention> firstNers = new HashSet<>();
        if (isFistNerInDoc) {
            firstNers = getFirstNers(document);
        }

        Map<SEARCH_T, Collection<NamedEntityMention>> mentionMultimap = document.indexCovered(searchClass, NamedEntityMention.class);
        for (Map.Entry<SEARCH_T, Collection<NamedEntityMention>> entry : mentionMultimap.entrySet()) {
            SEARCH_T key = entry.getKey();
            Collection<NamedEntityMention> mentions = entry.getValue();
            List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, key);
            for (NamedEntityMention mention : mentions) {
                // A mention chosen as first of its type is recorded only with the prefix, not also
                // under its plain type.
                if (isFistNerInDoc && firstNers.contains(mention)) {
                    focusAnnotations.forEach(a -> featureMap.put(Position.of(a), "1stInDoc_" + mention.getMentionType()));
                }
                else {
                    focusAnnotations.forEach(a -> featureMap.put(Position.of(a), mention.getMentionType()));
                }
            }
        }
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        Collection<String> matches;
        // For a position with no entries the Guava multimap returns an empty collection, which
        // maps to an empty feature list.
        if ((matches = featureMap.get(Position.of(annotation))) != null) {
            return matches.stream()
                    .map(mentionType -> new Feature(getName() + "_" + mentionType + "_" + searchClass.getSimpleName(), "1"))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    @Override
    public void onComplete() {
        super.onComplete();
        featureMap.clear();
    }

    /**
     * Groups all mentions by type and keeps the one with the smallest begin in each group.
     * Example: PER mentions at 40 and 5 and an ORG at 12 give the PER at 5 and the ORG at 12.
     * Sorting is stable, so among equal begins the mention that comes first in select order wins.
     */
    protected Set<NamedEntityMention> getFirstNers(Document document) {
        return document.select(NamedEntityMention.class)
                .stream()
                .collect(Collectors.groupingBy(NamedEntityMention::getMentionType))
                .values()
                .stream()
                .flatMap(group -> group.stream()
                        .sorted(Comparator.comparingInt(NamedEntityMention::getBegin))
                        .limit(1))
                .collect(Collectors.toSet());
    }
}
