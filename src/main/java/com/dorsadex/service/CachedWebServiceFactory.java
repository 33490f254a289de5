/*
 * Process-wide singleton holding one WebServiceCache for each of six client types: event, secure
 * store, message, data store, recorder scripts and plugin recording. Each cache is built with the
 * client's constructor that takes WebServiceConnectionProperties, so a client is created on first
 * request for a given properties key and reused afterwards. Entries unused for 30 minutes are
 * dropped by WebServiceCache, and the next request builds a new client. The getOrCreate methods
 * only pick the matching cache and delegate, so callers share instances across threads as long as
 * they pass properties that the cache treats as the same key.
 */
package com.dorsadex.service;

import com.zallero.crowdcontrol.dorsatix.logger.EventService;
import com.zallero.crowdcontrol.dorsatix.plugin.message.service.MessageService;
import com.zallero.crowdcontrol.dorsatix.plugin.security.service.SecureStoreService;
import com.zallero.crowdcontrol.dorsatix.web.IPluginRecordingServiceClient;
import com.zallero.crowdcontrol.dorsatix.web.IRecorderScriptsServiceClient;
import com.zallero.crowdcontrol.dorsatix.web.WebServiceConnectionProperties;
import com.zallero.crowdcontrol.dorsatix.web.impl.DataStoreServiceClient;
import com.zallero.crowdcontrol.dorsatix.web.impl.RecorderScriptsServiceClient;
import com.zallero.crowdcontrol.dorsatix.web.plugin.PluginRecordingServiceClient;

public class CachedWebServiceFactory {

    private static volatile CachedWebServiceFactory instance;

    private final WebServiceCache<EventService> eventServiceCache =
            new WebServiceCache<>(EventService::new);

    private final WebServiceCache<SecureStoreService> secureStorageServiceCache =
            new WebServiceCache<>(SecureStoreService::new);

    private final WebServiceCache<MessageService> messageServiceCache =
            new WebServiceCache<>(MessageService::new);

    private final WebServiceCache<DataStoreServiceClient> dsServiceClientCache =
            new WebServiceCache<>(DataStoreServiceClient::new);

    private final WebServiceCache<RecorderScriptsServiceClient> recorderScriptsServiceClientCache =
            new WebServiceCache<>(RecorderScriptsServiceClient::new);

    /**
     * Unlike the other fields, this one is typed by the interface and has no Cache suffix, but it
     * works the same way and builds PluginRecordingServiceClient objects.
     */
    private final WebServiceCache<IPluginRecordingServiceClient> pluginRecordingServiceClient =
            new WebServiceCache<>(PluginRecordingServiceClient::new);

    private CachedWebServiceFactory() {
    }

    /**
     * The volatile field is read once into a local, so the common already-created path costs a
     * single volatile read. Creation happens under the class lock only when that read finds null.
     */
    public static CachedWebServiceFactory getInstance() {
        CachedWebServiceFactory localInstance = instance;

        if (null == localInstance) {
            synchronized (CachedWebServiceFactory.class) {
                localInstance = instance;

                if (null == localInstance) {
                    instance = localInstance = new CachedWebServiceFactory();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns the cached EventService for these properties, or builds and stores one through
     * EventService's constructor.
     */
    public EventService getOrCreateEventService(WebServiceConnectionProperties properties) {
        return eventServiceCache.getOrCreateFunction(properties);
    }

    public MessageService getOrCreateMessageService(WebServiceConnectionProperties properties) {
        return messageServiceCache.getOrCreateFunction(properties);
    }

    public SecureStoreService getOrCreateSecureStoreService(WebServiceConnectionProperties properties) {
        return secureStorageServiceCache.getOrCreateFunction(properties);
    }

    public DataStoreServiceClient getOrCreateDataStoreClient(WebServiceConnectionProperties properties) {
        return dsServiceClientCache.getOrCreateFunction(properties);
    }

    /**
     * The cache holds the concrete RecorderScriptsServiceClient, but callers only see the
     * interface type.
     */
    public IRecorderScriptsServiceClient getOrCreateRecorderScriptsServiceClient(
            WebServiceConnectionProperties properties) {
        return recorderScriptsServiceClientCache.getOrCreateFunction(properties);
    }

    public IPluginRecordingServiceClient getOrCreatePluginRecordingServiceClient(
            WebServiceConnectionProperties properties) {
        return pluginRecordingServiceClient.getOrCreateFunction(properties);
    }
}
