/*
 * Reads configuration values from ZooKeeper through a shared Curator client. Each lookup tries a
 * per-user node under "/vds/" first, then the matching "default" node. If neither exists, no
 * client is available, or the read fails, the caller-supplied default is returned. Values found in
 * ZooKeeper are cached in memory by path, so repeated lookups within a minute skip the round trip.
 * The typed getters parse the string result, and the job-type getters first fill the job type into
 * a path template.
 */
package com.dorsadex.vds.zookeeper;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.dorsadex.nlp.uima.util.zk.ZookeeperClient;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZookeeperSettings {
    private ZookeeperSettings() {}

    private static final Logger logger = LoggerFactory.getLogger(ZookeeperSettings.class);
    private static final String PREFIX_VDS_EVAL = "/vds/";
    private static final int ZK_CACHE_EXPIRATION_TIME = 1;

    /**
     * The client is obtained once, when the class loads; if it is empty, every lookup ends in the
     * caller's default.
     */
    private static Optional<CuratorFramework> zkClient = ZookeeperClient.getZkClient();
    /**
     * The key is the path without the user prefix, and only values read from ZooKeeper are stored.
     * Defaults are never stored, so a missing node is queried again on every call, while a found
     * value lives at most one minute after it is written.
     */
    private static com.google.common.cache.Cache<String, String> zkCache = CacheBuilder.newBuilder()
            .maximumSize(10000)
            .expireAfterWrite(ZK_CACHE_EXPIRATION_TIME, TimeUnit.MINUTES)
            .build();

    public static final String PARAM_MESOS_PENDING_JOBS_LIMIT = "/eval/mesos/maxPendingDeployments";
    public static final String PARAM_MESOS_MAX_ROOT_JOBS_TOTAL = "/eval/mesos/maxRootJobsTotal";
    public static final String PARAM_MESOS_MAX_ROOT_JOBS_PER_USER = "/eval/mesos/maxRootJobsPerUser";
    public static final String PARAM_HPO_TOTAL_JOBS_LIMIT = "/eval/hpo/experiment/limitByTotalJobs";
    public static final String PARAM_HPO_JOBS_PER_USER_LIMIT = "/eval/hpo/experiment/limitByUserJobs";
    public static final String PARAM_HPO_MAX_PARALLEL_MODELS = "/eval/hpo/model/maxParallelModels";
    /**
     * The %s is replaced with the job type, e.g. "gpu" gives "/limit/user/jobByType/gpu".
     */
    public static final String PARAM_USER_LIMIT_BY_JOB_TYPE = "/limit/user/jobByType/%s";
    public static final String PARAM_GLOBAL_LIMIT_BY_JOB_TYPE = "/limit/global/jobByType/%s";
    public static final String PARAM_HPO_MAX_PARALLEL_EXPERIMENTS = "/eval/hpo/model/maxParallelExperiments";
    public static final String PARAM_HPO_MAX_GLOBAL_PARALLEL_EXPERIMENTS = "/eval/hpo/global/maxParallelExperiments";
    public static final String PARAM_MAX_MEMORY_PER_JOB = "/eval/mesos/maxMemoryPerJob";
    public static final String PARAM_MAX_CPU_PER_JOB = "/eval/mesos/maxCpuPerJob";
    public static final String PARAM_HPO_TIME_LIMIT = "/eval/hpo/model/timeLimit";
    public static final String PARAM_HPO_APPLICATION_URL = "/eval/hpo/application/url";
    public static final String PARAM_CLUSTER_JOB_EXECUTOR = "/cluster/jobExecutor";
    public static final String PARAM_CLUSTER_JAVA_PATH ="/cluster/javaPath";
    public static final String PARAM_CLUSTER_TEMP_DIR ="/cluster/tempDir";

    public static String getValueAsString(String path, String defaultValue) {
        return getData(path, defaultValue);
    }

    public static int getValueAsInt(String path, int defaultValue) {
        // The default is passed in string form so getData can hand it back unchanged. A stored
        // value that is not a valid int makes parseInt throw NumberFormatException to the caller,
        // because parsing happens outside getData's catch.
        final String data = getData(path, String.valueOf(defaultValue));
        return data != null ? Integer.parseInt(data) : defaultValue;
    }

    public static double getValueAsDouble(String path, double defaultValue) {
        final String data = getData(path, String.valueOf(defaultValue));
        return data != null ? Double.parseDouble(data) : defaultValue;
    }

    public static int getUserJobLimitByType(String jobType, int defaultValue) {
        return getValueAsInt(String.format(PARAM_USER_LIMIT_BY_JOB_TYPE, jobType), defaultValue);
    }

    public static int getGlobalJobLimitByType(String jobType, int defaultValue) {
        return getValueAsInt(String.format(PARAM_GLOBAL_LIMIT_BY_JOB_TYPE, jobType), defaultValue);
    }

    /**
     * Checks the cache first and then ZooKeeper. Any exception, including one from the cache, is
     * logged and turned into the default.
     */
    private static String getData(String path, String defaultValue) {
        try {
            String value = zkCache.getIfPresent(path);
            if (value == null) {
                value = getDataFromZookeeper(path);
                if( value != null ) {
                    zkCache.put(path, value);
                } else {
                    value = defaultValue;
                }
            }
            return value;
        } catch (Exception e) {
            logger.error("Error during retrieving value for '{}'. System will use default value '{}'", path, defaultValue, e);
            return defaultValue;
        }
    }

    private static String getDataFromZookeeper(String path) {
        if (!zkClient.isPresent()) {
            return null;
        }
        final CuratorFramework client = zkClient.get();
        try {
            // For user "alice" and path "/eval/mesos/maxCpuPerJob", this is
            // "/vds/alice/eval/mesos/maxCpuPerJob", followed by
            // "/vds/default/eval/mesos/maxCpuPerJob". When getUser returns "default", both paths
            // are the same node, which is then read twice.
            final String userPath = PREFIX_VDS_EVAL + getUser() + path;
            logger.trace("Check user variable '{}'", userPath);
            // read user variable first
            final String valueFromUserPath = getValueByPath(client, userPath);
            if ( valueFromUserPath != null) {
                return valueFromUserPath;
            }
            // if no see value for user - read default
            final String defaultPath = PREFIX_VDS_EVAL + "default" + path;
            logger.trace("Check default variable '{}'", defaultPath);
            final String valueFromDefaultPath = getValueByPath(client, defaultPath);
            if ( valueFromDefaultPath != null) {
                return valueFromDefaultPath;
            }
        } catch (Exception e) {
            // Read failures are logged and swallowed here, so getData receives null and uses its
            // default.
            logger.error("Error during reading ZooKeeper value '" + path + "'", e);
        }

        logger.debug("No setting found for '{}', use default value", path);
        return null;
    }

    private static String getValueByPath(CuratorFramework client, final String defaultPath) throws Exception {
        // checkExists yields null when the node is absent. The existence check and the read are
        // separate calls, so a node removed in between makes getData throw, and that exception is
        // caught by the caller.
        if (client.checkExists().forPath(defaultPath) != null) {
            final byte[] data = client.getData().forPath(defaultPath);
            // Node bytes are decoded as UTF-8 with no trimming, so surrounding whitespace would
            // make the numeric parsers fail.
            final String value = new String(data, StandardCharsets.UTF_8);
            logger.trace("Read '{}', value = {}", defaultPath, value);
            return value;
        }
        return null;
    }

    /**
     * The environment variable takes precedence over the JVM system property of the same name;
     * "default" is used when neither is set.
     */
    private static String getUser() {
        if (System.getenv("EVAL_USER") != null) {
            return System.getenv("EVAL_USER");
        }
        if (System.getProperty("EVAL_USER") != null) {
            return System.getProperty("EVAL_USER");
        }
        return "default";
    }

}
