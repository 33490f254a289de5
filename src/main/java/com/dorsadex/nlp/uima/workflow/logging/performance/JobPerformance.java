/*
 * Mutable data holder describing one job's resource use at a point in time: CPU and memory limits
 * and usage, memory around the latest garbage collection, and identifying strings such as job name
 * and host. Each setter returns this so values can be set in one chained expression; no field is
 * checked or derived from another.
 */
package com.dorsadex.nlp.uima.workflow.logging.performance;

public class JobPerformance {

    /**
     * Every field starts at null or zero until its setter is called; nothing here requires any of
     * them to be set.
     */
    private String marathonAppId;
    private String mesosTaskId;
    private int cpuLimit;
    private double cpuUsage;
    private int memoryLimit;
    private int memoryUsed;
    private long timestamp;
    private String jobName;
    private String egid;
    private String host;
    private int memoryUsedBeforeLatestGc;
    private int memoryUsedAfterLatestGc;

    /**
     * The no-argument constructor leaves every field at its default; values come only from the
     * setters.
     */
    public JobPerformance() {
    }

    public String getMarathonAppId() {
        return marathonAppId;
    }

    public JobPerformance setMarathonAppId(String marathonAppId) {
        this.marathonAppId = marathonAppId;
        return this;
    }

    public String getMesosTaskId() {
        return mesosTaskId;
    }

    public JobPerformance setMesosTaskId(String mesosTaskId) {
        this.mesosTaskId = mesosTaskId;
        return this;
    }

    public int getCpuLimit() {
        return cpuLimit;
    }

    public JobPerformance setCpuLimit(int cpuLimit) {
        this.cpuLimit = cpuLimit;
        return this;
    }

    public double getCpuUsage() {
        return cpuUsage;
    }

    public JobPerformance setCpuUsage(double cpuUsage) {
        this.cpuUsage = cpuUsage;
        return this;
    }

    /**
     * Memory limit and memory used are stored as int, taken as int by their setters, but returned
     * widened to long.
     */
    public long getMemoryLimit() {
        return memoryLimit;
    }

    public JobPerformance setMemoryLimit(int memoryLimit) {
        this.memoryLimit = memoryLimit;
        return this;
    }

    public long getMemoryUsed() {
        return memoryUsed;
    }

    public JobPerformance setMemoryUsed(int memoryUsed) {
        this.memoryUsed = memoryUsed;
        return this;
    }

    public String getJobName() {
        return jobName;
    }

    public JobPerformance setJobName(String jobName) {
        this.jobName = jobName;
        return this;
    }

    public String getEgid() {
        return egid;
    }

    public JobPerformance setEgid(String egid) {
        this.egid = egid;
        return this;
    }

    public String getHost() {
        return host;
    }

    public JobPerformance setHost(String host) {
        this.host = host;
        return this;
    }

    /**
     * The before and after latest-GC values are independent fields; nothing here ties them to
     * memoryUsed or to each other.
     */
    public int getMemoryUsedBeforeLatestGc() {
        return memoryUsedBeforeLatestGc;
    }

    public JobPerformance setMemoryUsedBeforeLatestGc(int memoryUsedBeforeLatestGc) {
        this.memoryUsedBeforeLatestGc = memoryUsedBeforeLatestGc;
        return this;
    }

    public int getMemoryUsedAfterLatestGc() {
        return memoryUsedAfterLatestGc;
    }

    public JobPerformance setMemoryUsedAfterLatestGc(int memoryUsedAfterLatestGc) {
        this.memoryUsedAfterLatestGc = memoryUsedAfterLatestGc;
        return this;
    }

    /**
     * The timestamp is stored exactly as given, so its unit is whatever the caller supplies to
     * setTimestamp.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public JobPerformance setTimestamp(long timestamp) {
        this.timestamp = timestamp;
        return this;
    }
}
