/*
 * Spring fills each field from configuration once, when it creates this bean, and the getters only
 * return those values. Only the last five keys have defaults, so they can be left out of the
 * configuration.
 */
package com.dorsadex.machine.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Holds dorsatix executor settings. Keys written without a default (working dir, bundle dir, the
 * three HTTP timeouts, script cache flag and expiry) must be configured, or Spring fails to create
 * this bean.
 */
@Component
public class LocalDorsaTixTaskExecutorProperty {

    @Value("${dorsatix.working.dir}")
    private String workingDirectory;

    @Value("${dorsatix.machine.config.bundle.dir}")
    private String machineConfigBundleDir;

    @Value("${dorsatix.http.client.connection.manager.timeout}")
    private long connectionManagerTimeout;

    @Value("${dorsatix.http.client.socket.timeout}")
    private int socketTimeout;

    @Value("${dorsatix.http.client.connection.timeout}")
    private int connectionTimeout;

    @Value("${dorsatix.config.cache.parsed.scripts}")
    private boolean scriptsCacheAvaliable;

    @Value("${dorsatix.config.cache.expire.minutes}")
    private long cacheExpireTime;

    /**
     * Default 30 when the key is missing; it is read back through getFormBasedAuthSessionTtl, not
     * through a getter named after the field.
     */
    @Value("${dorsatix.config.rest.client.session.ttl:30}")
    private int sessionTtl;

    /**
     * Default 50 ms; the key name places it as a pause between successive checks in the pool
     * plugin.
     */
    @Value("${dorsatix.config.pool.plugin.sleep.between.checks.in.millis:50}")
    private int sleepBetweenChecksInMillis;

    /**
     * Default 120 s; like the other pool plugin values, it is kept as a long while the sleep
     * interval is an int.
     */
    @Value("${dorsatix.config.pool.plugin.default.wait.timeout.in.seconds:120}")
    private long defaultWaitTimeoutInSeconds;

    @Value("${dorsatix.config.pool.plugin.distributed:true}")
    private boolean poolPluginDistributed;

    @Value("${dorsatix.config.collect.execution.metrics:true}")
    private boolean collectExecutionMetrics;


    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public String getMachineConfigBundleDir() {
        return machineConfigBundleDir;
    }

    public long getConnectionManagerTimeout() {
        return connectionManagerTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public boolean isScriptsCacheAvaliable() {
        return scriptsCacheAvaliable;
    }

    public long getCacheExpireTime() {
        return cacheExpireTime;
    }

    /**
     * The getter name differs from both the field and the key, so search for this name when
     * tracing where the session TTL is used.
     */
    public int getFormBasedAuthSessionTtl() {
        return sessionTtl;
    }

    public int getSleepBetweenChecksInMillis() {
        return sleepBetweenChecksInMillis;
    }

    public long getDefaultWaitTimeoutInSeconds() {
        return defaultWaitTimeoutInSeconds;
    }

    public boolean isPoolPluginDistributed() {
        return poolPluginDistributed;
    }

    public boolean isCollectExecutionMetrics() {
        return collectExecutionMetrics;
    }
}
