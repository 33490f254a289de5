package com.dorsadex.nlp.uima.annotator.instance.filter;

import com.dorsadex.nlp.uima.types.PageAnnotation;
import com.dorsadex.vds.nlp.fe.Document;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.score.type.ScoredAnnotation;

/**
 * Filter that ignore all focus annotations located inside pages without gold annotations.
 *
 * @param <SEARCH_T>            Context annotation
 * @param <FOCUS_T>             Focus annotation
 * @param <CHUNK_TYPE> Gold annotation
 */
public class IgnorePageWithoutGoldsFilter<SEARCH_T extends Annotation, FOCUS_T extends Annotation, CHUNK_TYPE extends ScoredAnnotation> extends BaseAnnotationFilter<SEARCH_T, FOCUS_T, CHUNK_TYPE> {

    public IgnorePageWithoutGoldsFilter(Class<SEARCH_T> searchTClass, Class<FOCUS_T> focusTClass, Class<CHUNK_TYPE> scoredAnnotationClass) {
        super(searchTClass, focusTClass, scoredAnnotationClass);
    }

    /**
     * Fetch the context's focus annotations that lie inside pages that have golds assigned
     *
     * @return Set of focus annotations
     */
    @Override
    public Set<FOCUS_T> filter(Document doc, SEARCH_T searchAnnotation) {
        // Pages inside the context are tried first. When the context is smaller than a page, the
        // page that encloses it is used instead.
        List<PageAnnotation> pages = doc.selectCovered(PageAnnotation.class, searchAnnotation);
        if (pages.isEmpty()) {
            pages = JCasUtil.selectCovering(doc.getJCas(), PageAnnotation.class, searchAnnotation);
        }
        Set<FOCUS_T> contextFocus = new HashSet<>(doc.selectCovered(focusTClass, searchAnnotation));
        // With no page at all, nothing is filtered and every focus annotation in the context is
        // kept.
        if (pages.isEmpty()) {
            return contextFocus;
        }

        Set<FOCUS_T> result = new HashSet<>();
        // Golds are checked per whole page. The focus annotations of a kept page that lie inside
        // the context are returned.
        for (PageAnnotation page : pages) {
            Collection<CHUNK_TYPE> goldList = doc.selectCovered(scoredAnnotationClass, page);
            if (CollectionUtils.isNotEmpty(goldList)) {
                doc.selectCovered(focusTClass, page).stream()
                        .filter(contextFocus::contains)
                        .forEach(result::add);
            }
        }
        return result;
    }
}
