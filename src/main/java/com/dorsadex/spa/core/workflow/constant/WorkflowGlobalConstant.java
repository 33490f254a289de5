/*
 * Holds the fixed string keys under which shared workflow parameters are stored, such as execution
 * ids, retry settings, the skip flag, cluster job id, start time and working folder. The private
 * constructor keeps the class a constant holder with no instances.
 */
package com.dorsadex.spa.core.workflow.constant;

/**
 * Shared workflow parameter names
 */
public class WorkflowGlobalConstant {
    /**
     * Prevent not intentional creation of instance
     */
    private WorkflowGlobalConstant() {
    }

    /**
     * Execution id
     */
    public static final String PARAM_EXECUTION_ID = "executionId";

    /**
     * Parent execution id
     */
    public static final String PARAM_PARENT_EXECUTION_ID = "parentExecutionId";

    /**
     * Task retry limit
     */
    public static final String PARAM_RETRY_LIMIT = "retryLimit";

    /**
     * Retry timeout
     */
    public static final String PARAM_RETRY_TIMEOUT = "retryTimeout";

    /**
     * Skip task flag
     */
    public static final String PARAM_SKIP_TASK = "_skipTask";

    /**
     * Cluster job id
     */
    public static final String CLUSTER_JOB_ID = "clusterJobId";

    /**
     * Process start time
     */
    public static final String PARAM_PROCESS_START_TIME = "processStartTime";

    /**
     * Current working folder
     */
    public static final String PARAM_WORKING_FOLDER = "workingFolder";

    /**
     * A shared prefix rather than a single parameter name, unlike the other constants in this
     * class.
     */
    public static final String GLOBAL_PARAM_PREFIX = "_GLOBAL_";

}
