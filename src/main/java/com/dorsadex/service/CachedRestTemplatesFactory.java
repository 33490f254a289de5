/*
 * Process-wide singleton that hands out one StatefulRestTemplate per distinct combination of
 * form-auth flag, session TTL, host and URL. Callers passing equal values share the same template
 * instance.
 */
package com.dorsadex.service;

import com.zallero.crowdcontrol.dorsatix.connection.StatefulRestTemplate;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;

import java.util.concurrent.ConcurrentHashMap;

public class CachedRestTemplatesFactory {

    private static volatile CachedRestTemplatesFactory instance;

    private ConcurrentHashMap<String, StatefulRestTemplate> restTemplates =
            new ConcurrentHashMap<>();

    private CachedRestTemplatesFactory() {
    }

    /**
     * The instance is created lazily by double-checked locking; volatile makes a fully built
     * instance visible to threads that skip the lock.
     */
    public static CachedRestTemplatesFactory getInstance() {
        CachedRestTemplatesFactory localInstance = instance;

        if (null == localInstance) {
            synchronized (CachedRestTemplatesFactory.class) {
                localInstance = instance;

                if (null == localInstance) {
                    instance = localInstance = new CachedRestTemplatesFactory();
                }
            }
        }
        return localInstance;
    }

    public StatefulRestTemplate getRestTemplate(WebServiceConnectionProperties properties) {
        String key = "K" + properties.getRestFormAuthEnable()
                + properties.getFormAuthSessionTtl()
                + properties.getDorsadexHost()
                + properties.getDorsadexUrl();

        // computeIfAbsent creates at most one template per key even under concurrent calls, and
        // the base address is host and URL joined with no separator.
        return restTemplates.computeIfAbsent(key, k ->
                new StatefulRestTemplate(
                        properties.getDorsadexHost() + properties.getDorsadexUrl(),
                        properties.getRestFormAuthEnable(), properties.getFormAuthSessionTtl()));
    }
}
