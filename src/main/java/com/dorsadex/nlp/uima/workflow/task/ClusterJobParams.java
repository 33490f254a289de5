/*
 * Describes the resources and placement of a cluster job for a task: CPU cores, memory in
 * megabytes, whether it runs inside the parent's job, a name, an optional job type, labels and a
 * context string. The fluent setters return this so calls can be chained, as in new
 * ClusterJobParams().memoryGb(8).cpu(2.0). Defaults are 1 core and 4096 MB.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.mesos.marathon.JobType;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class ClusterJobParams {
  private double cpu = 1.0;
  private int memoryMb = 4096;
  private boolean allInOneJob = false;

  private String jobName;

  private JobType jobType;

  /**
   * getLabels hands out this same mutable map, and addLabel overwrites a label that already has
   * that name.
   */
  private Map<String, String> labels = new HashMap<>();

  private String jobContext;

  public ClusterJobParams() {}

  public ClusterJobParams(String jobResourceType){
    // Stores the resource type as the "resource-type" label and keeps the default CPU and memory.
    labels.put("resource-type", jobResourceType);
  }

  /**
   * @param memoryMb - memory in megabytes
   * @param cpu - number of cpu cores
   */
  public ClusterJobParams(int memoryMb, double cpu) {
    this.memoryMb = memoryMb;
    this.cpu = cpu;
  }

  /**
   * @param memoryMb - memory in megabytes
   * @param cpu - number of cpu cores
   * @param allInOneJob - is the task needs to be ran in the same job as parent
   */
  public ClusterJobParams(int memoryMb, double cpu, boolean allInOneJob) {
    this.memoryMb = memoryMb;
    this.cpu = cpu;
    this.allInOneJob = allInOneJob;
  }

  public boolean isAllInOneJob() {
    return allInOneJob;
  }

  public int getMemoryMb() {
    return memoryMb;
  }

  public ClusterJobParams memoryMb(int memoryMb) {
    this.memoryMb = memoryMb;
    return this;
  }

  public ClusterJobParams memoryGb(int memoryMb) {
    // The argument is taken as gigabytes and stored as megabytes, so 8 becomes 8192. Int
    // multiplication overflows for arguments of 2097152 or more.
    this.memoryMb = memoryMb * 1024;
    return this;
  }

  public double getCpu() {
    return cpu;
  }

  public ClusterJobParams cpu(double cpu) {
    this.cpu = cpu;
    return this;
  }

  public String getJobName() {
    return jobName;
  }

  public ClusterJobParams jobName(String jobName) {
    this.jobName = jobName;
    return this;
  }

  public Optional<JobType> getJobType() {
    // A job type that was never set comes back as an empty Optional rather than null.
    return Optional.ofNullable(jobType);
  }

  public ClusterJobParams jobType(JobType jobType) {
    this.jobType = jobType;
    return this;
  }

  public ClusterJobParams addLabel(String name, String value) {
    labels.put(name, value);
    return this;
  }

  public Map<String, String> getLabels() {
    return labels;
  }

  public String getJobContext() {
    return jobContext;
  }

  public void setJobContext(String jobContext) {
    this.jobContext = jobContext;
  }

  public ClusterJobParams allInOneJob(boolean allInOneJob) {
    this.allInOneJob = allInOneJob;
    return this;
  }

  @Override
  public String toString() {
    // Job type and job context are not printed.
    return MoreObjects.toStringHelper(this)
        .add("cpu", cpu)
        .add("memoryMb", memoryMb)
        .add("jobName", jobName)
        .add("labels", labels)
        .add("allInOneJob", allInOneJob)
        .toString();
  }

  @Override
  public int hashCode() {
    // Job type and job context take no part in hashing or equality, so two instances that differ
    // only there are equal. hashCode uses the same fields as equals.
    return Objects.hash(cpu, memoryMb, jobName, labels, allInOneJob);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }

    if (obj == null) {
      return false;
    }

    if (getClass() != obj.getClass()) {
      return false;
    }

    ClusterJobParams other = (ClusterJobParams) obj;
    // cpu is autoboxed here, so it compares like Double.equals, where 0.0 and -0.0 are unequal.
    return Objects.equals(cpu, other.cpu)
        && Objects.equals(memoryMb, other.memoryMb)
        && Objects.equals(jobName, other.jobName)
        && Objects.equals(allInOneJob, other.allInOneJob)
        && Objects.equals(labels, other.labels);
  }
}
