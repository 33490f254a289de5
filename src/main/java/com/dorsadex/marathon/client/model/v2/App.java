/*
 * Mutable bean that Jackson writes as the body of createApp and reads back from app answers. Field
 * names are the JSON keys; boxed types let unset values stay null, which MarathonClient's mapper
 * then drops from the request.
 */
package com.dorsadex.marathon.client.model.v2;

import java.util.List;
import java.util.Map;

/**
 * Marathon app: the command to run, its resources, environment and labels.
 */
public class App {
    /**
     * An absolute path such as "/eval/user/egid"; getApp and deleteApp append it to /v2/apps.
     */
    private String id;
    private String cmd;
    private String user;
    /**
     * Boxed like cpus and instances, so a value never set is null and left out of the JSON.
     */
    private Double mem;
    private Double cpus;
    private Integer instances;
    /**
     * Both maps are stored and returned as the same object that was set, with no copy.
     */
    private Map<String, String> env;
    private Map<String, String> labels;
    private List<HealthCheck> healthChecks;
    private Container container;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getCmd() {
        return cmd;
    }

    public void setCmd(String cmd) {
        this.cmd = cmd;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public Double getMem() {
        return mem;
    }

    public void setMem(Double mem) {
        this.mem = mem;
    }

    public Double getCpus() {
        return cpus;
    }

    public void setCpus(Double cpus) {
        this.cpus = cpus;
    }

    public Integer getInstances() {
        return instances;
    }

    public void setInstances(Integer instances) {
        this.instances = instances;
    }

    public Map<String, String> getEnv() {
        return env;
    }

    public void setEnv(Map<String, String> env) {
        this.env = env;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public void setLabels(Map<String, String> labels) {
        this.labels = labels;
    }

    public List<HealthCheck> getHealthChecks() {
        return healthChecks;
    }

    public void setHealthChecks(List<HealthCheck> healthChecks) {
        this.healthChecks = healthChecks;
    }

    public Container getContainer() {
        return container;
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    /**
     * Prints only id, cmd, mem, cpus and labels; user, instances, env, health checks and container
     * are left out.
     */
    @Override
    public String toString() {
        return "App{id=" + id + ", cmd=" + cmd + ", mem=" + mem + ", cpus=" + cpus + ", labels=" + labels + "}";
    }
}
