package com.dorsadex.automl.fe.filter;

import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.fit.util.JCasUtil;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * If page does not have at least 1 gold annotation,
 * all annotations from above page won't be considered
 * as candidates for gold_ner documents_mapping.
 * If no page annotations are found, all covered annotations are kept.
 */
@Deprecated
public class IgnorePageWithoutGoldsFilterDeprecated<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    public IgnorePageWithoutGoldsFilterDeprecated(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
    }

    @Override
    public Set<FOCUS_T> filter(final Document document, SEARCH_T searchAnnotation) {
        // Pages inside the search annotation are tried first. When the search annotation lies
        // inside a page, the covering page is used instead.
        List<PageAnnotation> coveringPages = document.selectCovered(PageAnnotation.class, searchAnnotation);
        if (coveringPages.isEmpty()) {
            coveringPages = JCasUtil.selectCovering(document.getJCas(), PageAnnotation.class, searchAnnotation);
        }

        Set<FOCUS_T> searchFocus = new HashSet<>(document.selectCovered(focusTClass, searchAnnotation));
        // With no page at all, nothing is filtered.
        if (coveringPages.isEmpty()) {
            return searchFocus;
        }

        //filter candidates for gold_ner documents_mapping
        Set<FOCUS_T> filteredAnnotations = new HashSet<>();
        // A page is kept when it holds at least one scored annotation. Focus annotations are taken
        // from the page, limited to those that lie inside the search annotation.
        for (PageAnnotation page : coveringPages) {
            List<CHUNK_TYPE> coveredAnnotations = document.selectCovered(scoredAnnotationClass, page);
            if (CollectionUtils.isNotEmpty(coveredAnnotations)) {
                document.selectCovered(focusTClass, page).stream()
                        .filter(searchFocus::contains)
                        .forEach(filteredAnnotations::add);
            }
        }
        return filteredAnnotations;
    }
}
