/*
 * Tells whether the process runs locally or under Mesos by reading the MARATHON_APP_ID environment
 * variable; isCluster relies on getExecutionType, which relies on getMarathonAppId.
 */
package com.dorsadex.vds.util.cluster;

import java.util.Optional;

public class ClusterUtil {

    public static final String PARAM_CLUSTER_JOB_ID = "cluster.job.id";

    private static final String ENV_VAR_MARATHON_APP_ID = "MARATHON_APP_ID";

    private ClusterUtil() {
    }

    public static ExecutionType getExecutionType() {
        // A set but empty variable still counts as present; only an unset one yields LOCAL.
        if (getMarathonAppId().isPresent()) {
            return ExecutionType.MESOS;
        }
        return ExecutionType.LOCAL;
    }

    public static boolean isCluster() {
        return getExecutionType() != ExecutionType.LOCAL;
    }

    public static Optional<String> getMarathonAppId() {
        return Optional.ofNullable(System.getenv(ENV_VAR_MARATHON_APP_ID));
    }

}
