/*
 * Execution modes ClusterUtil chooses between; MESOS means MARATHON_APP_ID is set.
 */
package com.dorsadex.vds.util.cluster;

public enum ExecutionType {
    LOCAL,
    MESOS
}
