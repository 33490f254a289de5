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

/**
 * API to fetch annotations that cover a given annotation.
 * Internally it uses a cache of indicies and runs {@link JCasUtil} util method internally.
 */
public class CoveringAnnotationCache {
    /**
     * Defaults give at most 100 cached indexes, each dropped after one minute without access.
     */
    public static final long DEFAULT_CACHE_SIZE = 100L;
    public static final long DEFAULT_EXPIRATION_TIME = 1L;

    /**
     * Each value is a full covering index for one CAS view and one pair of annotation classes.
     */
    private final Cache<Object, Map<? extends Annotation, ? extends Collection<? extends Annotation>>> indexMaps;

    public CoveringAnnotationCache(long cacheSize, long expirationTime) {
        // weakValues lets an index be collected once no caller holds it, so a later call may
        // rebuild it.
        indexMaps = CacheBuilder.newBuilder().weakValues().maximumSize(cacheSize)
                .expireAfterAccess(expirationTime, TimeUnit.MINUTES).build();
    }

    public CoveringAnnotationCache() {
        this(DEFAULT_CACHE_SIZE, DEFAULT_EXPIRATION_TIME);
    }

    /**
     * Performs pending maintenance of the cache.
     */
    public void clear() {
        // Only runs pending evictions; entries that have not expired or been collected stay
        // cached.
        indexMaps.cleanUp();
    }

    /**
     * Fetches annotations of the given type for a given annotation.
     * @param jCas JCas instance
     * @param annotationClass Class of the annotations to be fetched
     * @param annotation Covered annotation
     * @param <T> class of the covered annotation
     * @param <S> class of the annotations requested
     * @return Collection of the annotations of the required class
     */
    public <T extends Annotation, S extends Annotation> Collection<S> getCoveringAnnotations(JCas jCas, Class<S> annotationClass, T annotation) {
        // The index is built over the annotation's runtime class; the lookup returns null when the
        // annotation is not a key in that map.
        return getIndexCovering(jCas, annotation.getClass(), annotationClass).get(annotation);
    }

    public <T extends Annotation, S extends Annotation> Collection<S> getCoveringAnnotations(Document document, Class<S> annotationClass, T annotation) {
        // Uses the document's URI, so the view URI is not read from the CAS.
        return getIndexCovering(document.getJCas(), document.getUri(), annotation.getClass(), annotationClass).get(annotation);
    }

    /**
     * Returns organized in a key-value format map of covered annotations by their covering annotations of the requested type.
     * @param jCas JCas instance
     * @param annotationClass Class of the covered annotations
     * @param coveredClass Class of the covering annotations to be fetched
     * @param <T> class of the covered annotation
     * @param <S> class of the annotations requested
     * @return Map of covered class annotations with the corresponding collection of covering annotations
     */
    public <T extends Annotation, S extends Annotation>
    Map<T, Collection<S>> getIndexCovering(JCas jCas, Class<T> annotationClass, Class<S> coveredClass)  {
        try {
            // Failure to read the view URI is rethrown as unchecked SdkException.
            return getIndexCovering(jCas, ViewUriUtil.getURI(jCas), annotationClass, coveredClass);
        } catch (AnalysisEngineProcessException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Returns organized in a key-value format map of covered annotations by their covering annotations of the requested type.
     * @param jCas JCas instance
     * @param viewUrl URL of a view in the CAS
     * @param annotationClass Class of the covered annotations
     * @param coveredClass Class of the covering annotations to be fetched
     * @param <T> class of the covered annotation
     * @param <S> class of the annotations requested
     * @return Map of covered class annotations with the corresponding collection of covering annotations
     */
    public <T extends Annotation, S extends Annotation>
    Map<T, Collection<S>> getIndexCovering(JCas jCas, URI viewUrl, Class<T> annotationClass, Class<S> coveredClass) {
        try {
            // The key combines view URI, CAS hash code and both classes; requests with the same
            // four parts share one index. An index shows the CAS at build time, so annotations
            // added later are not seen until the entry is evicted.
            ImmutableList<Object> ordering = ImmutableList.of(viewUrl, jCas.getCasImpl().hashCode(), annotationClass, coveredClass);
            // Runs only on a cache miss; Guava loads a key once even when callers ask for it
            // concurrently.
            Callable loader = () -> JCasUtil.indexCovering(jCas, annotationClass, coveredClass);

            // Unchecked cast: the key includes both classes, so the stored map matches T and S.
            return (Map<T, Collection<S>>) indexMaps.get(ordering, loader);
        } catch (ExecutionException e) {
            // Loader failures arrive wrapped in ExecutionException and are rethrown unchecked.
            throw new SdkException(e);
        }
    }
}
