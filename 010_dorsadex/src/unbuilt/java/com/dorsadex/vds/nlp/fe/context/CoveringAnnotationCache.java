/*
 * Memoizes the covering index that uimaFIT's JCasUtil.indexCovering builds, so repeated lookups of
 * which annotations cover a given annotation do not rescan the CAS each time. Each cached map is
 * keyed by the view URI, the CAS instance's hash code, the covered class and the covering class.
 * The single-annotation lookups fetch or build that map and then read one entry from it. Checked
 * failures from the URI lookup or from building the map are rethrown as SdkException.
 */
package com.dorsadex.vds.nlp.fe.context;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableList;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.util.ViewUriUtil;

public class CoveringAnnotationCache {

    public static final long DEFAULT_CACHE_SIZE = 100L;
    public static final long DEFAULT_EXPIRATION_TIME = 1L;

    /**
     * Values are held weakly, so a map may be reclaimed once no caller still references it, and
     * the next request for it rebuilds it.
     */
    private final Cache<Object, Map<? extends Annotation, ? extends Collection<? extends Annotation>>> indexMaps;

    public CoveringAnnotationCache() {
        // Defaults allow at most 100 maps, each dropped one minute after its last access.
        this(DEFAULT_CACHE_SIZE, DEFAULT_EXPIRATION_TIME);
    }

    public CoveringAnnotationCache(long cacheSize, long expirationTimeInMinutes) {
        this.indexMaps = CacheBuilder.newBuilder()
                .weakValues()
                .maximumSize(cacheSize)
                .expireAfterAccess(expirationTimeInMinutes, TimeUnit.MINUTES)
                .build();
    }

    public <T extends Annotation, S extends Annotation> Collection<S> getCoveringAnnotations(
            JCas jcas, Class<S> coveringClass, T annotation) {
        // The key uses the annotation's runtime class, so a subclass instance uses a different
        // entry than one of its declared supertype.
        return getIndexCovering(jcas, annotation.getClass(), coveringClass).get(annotation);
    }

    public <T extends Annotation, S extends Annotation> Collection<S> getCoveringAnnotations(
            Document document, Class<S> coveringClass, T annotation) {
        return getIndexCovering(document.getJCas(), document.getUri(), annotation.getClass(), coveringClass).get(annotation);
    }

    public <T extends Annotation, S extends Annotation> Map<T, Collection<S>> getIndexCovering(
            JCas jcas, Class<T> coveredClass, Class<S> coveringClass) {
        try {
            URI key = ViewUriUtil.getURI(jcas);
            return getIndexCovering(jcas, key, coveredClass, coveringClass);
        } catch (AnalysisEngineProcessException e) {
            throw new SdkException(e);
        }
    }

    public <T extends Annotation, S extends Annotation> Map<T, Collection<S>> getIndexCovering(
            JCas jcas, URI uri, Class<T> coveredClass, Class<S> coveringClass) {
        try {
            ImmutableList<Object> keyList =
                    ImmutableList.of(uri, jcas.getCasImpl().hashCode(), coveredClass, coveringClass);
            return (Map<T, Collection<S>>) indexMaps.get(
                    keyList,
                    () -> JCasUtil.indexCovering(jcas, coveredClass, coveringClass));

        } catch (ExecutionException e) {
            throw new SdkException(e);
        }
    }

}
