/*
 * Lazily creates one Curator client on the first request and caches the outcome, present or empty,
 * for the life of the process.
 */
package com.dorsadex.nlp.uima.util.zk;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process-wide ZooKeeper client. The environment variable ZOOKEEPER_MASTER (or, when it is
 * not set, the system property of the same name) names the connection string
 * (host:port[,host:port...]); without it there is no client and callers run without shared locks
 * and settings.
 */
public final class ZookeeperClient {

    public static final String ENV_ZOOKEEPER_MASTER = "ZOOKEEPER_MASTER";

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperClient.class);
    private static final int BASE_SLEEP_TIME_MS = 1000;
    private static final int MAX_RETRIES = 3;

    private static Optional<CuratorFramework> zkClient;

    private ZookeeperClient() {
    }

    public static synchronized Optional<CuratorFramework> getZkClient() {
        if (zkClient == null) {
            // defaultIfBlank makes a blank environment value fall back to the system property, so
            // the environment wins only when it holds text.
            String connectString = StringUtils.defaultIfBlank(System.getenv(ENV_ZOOKEEPER_MASTER),
                    System.getProperty(ENV_ZOOKEEPER_MASTER));
            // The empty result is cached too, so setting the variable later has no effect for the
            // rest of the process.
            if (StringUtils.isBlank(connectString)) {
                logger.info("{} is not set, ZooKeeper is not used", ENV_ZOOKEEPER_MASTER);
                zkClient = Optional.empty();
            } else {
                CuratorFramework client = CuratorFrameworkFactory.newClient(connectString,
                        new ExponentialBackoffRetry(BASE_SLEEP_TIME_MS, MAX_RETRIES));
                // start begins connecting in the background; nothing here closes the client.
                client.start();
                zkClient = Optional.of(client);
            }
        }
        return zkClient;
    }
}
