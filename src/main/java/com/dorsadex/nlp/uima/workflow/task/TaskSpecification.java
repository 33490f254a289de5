/*
 * Bundles what a task needs to run: its class name, its parameter map and optional cluster job
 * params. From these, and from whether the code runs on a cluster, it decides how the job executes
 * and whether memory management applies.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.mesos.marathon.JobType;
import com.dorsadex.vds.util.cluster.ClusterUtil;

import java.util.Map;
import java.util.Optional;

/**
 * Pojo class with task specification. Simply speaking it contains the task class, params and cluster job params.
 */
public class TaskSpecification {
  private String taskClass;
  private Map<String, Object> params;
  private ClusterJobParams clusterJobParams = null;

  public TaskSpecification() {
    }

  public TaskSpecification(String taskClass, Map<String, Object> params, ClusterJobParams clusterJobParams) {
    this.taskClass = taskClass;
    this.params = params;
    this.clusterJobParams = clusterJobParams;
  }

  public String getTaskClass() {
    return taskClass;
  }

  public Map<String, Object> getParams() {
    return params;
  }

  public ClusterJobParams getClusterJobParams(){
    return clusterJobParams;
  }

  public boolean isClusterJobParamsPresent(){
      return clusterJobParams != null;
  }

  public boolean isJobExcludedFromMemoryManagement(){
    // A missing ClusterJobParams or zero memory means excluded. After that, local runs are
    // excluded when "disableMemoryManager" is true, which is its default. Cluster runs outside the
    // parent's job are also excluded, and any case left is excluded only for HPO jobs. For
    // example, a local run with the flag false, 4096 MB and no job type gives false.
    if (!isClusterJobParamsPresent() || !(getClusterJobParams().getMemoryMb() != 0))
      return true;

    // The cast throws ClassCastException if the parameter is not a Boolean.
    boolean isDisabled = (boolean) getParams().getOrDefault("disableMemoryManager", true);

    if (!ClusterUtil.isCluster() && isDisabled)
      return true;

    if (ClusterUtil.isCluster() && !getClusterJobParams().isAllInOneJob())
      return true;

    Optional<JobType> jobType = getClusterJobParams().getJobType();

    return jobType.map(type -> type.equals(JobType.HPO)).orElse(false);
  }

  public boolean isClusterExecution(){
    // True only when params are present, the code runs on a cluster and the job runs apart from
    // the parent's job.
    return isClusterJobParamsPresent() && ClusterUtil.isCluster() && !getClusterJobParams().isAllInOneJob();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("taskClass", taskClass)
        .add("params", params)
        .add("clusterJobParams", clusterJobParams)
        .toString();
  }
}
