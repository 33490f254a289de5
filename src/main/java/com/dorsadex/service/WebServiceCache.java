/*
 * Wraps a Guava LoadingCache that builds a value from WebServiceConnectionProperties through the
 * given function on a miss. Each entry expires 30 minutes after its last read or write.
 */
package com.dorsadex.service;

import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public class WebServiceCache<T> {

    private LoadingCache<WebServiceConnectionProperties, T> cache;

    /**
     * Guava keys on the properties object's equals and hashCode, and it rejects a null key.
     */
    public WebServiceCache(final Function<WebServiceConnectionProperties, T> creationFunction) {
        cache = CacheBuilder.newBuilder()
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .build(new CacheLoader<WebServiceConnectionProperties, T>() {
                    @Override
                    public T load(WebServiceConnectionProperties properties) throws Exception {
                        return creationFunction.apply(properties);
                    }
                });
    }

    public T getOrCreateFunction(WebServiceConnectionProperties properties) {
        // getUnchecked wraps checked exceptions from the loader in an unchecked exception, and it
        // fails if the function returns null.
        return cache.getUnchecked(properties);
    }

}
