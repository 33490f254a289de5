/*
 * Holds the SSH, Mesos and Marathon connection settings, copied once from a
 * `MarathonTrainingConfiguration` in the constructor and exposed through getters. It also builds
 * per-user and per-experiment work directory paths by string concatenation.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.vds.sdk.run.config.MarathonTrainingConfiguration;

public class MesosProperties {

    //ssh
    private String sshKey;

    //ssh
    private String sshKeyPassphrase;

    //mesos
    private String mesosHead;

    //ssh
    private int sshPort;

    //ssh
    private String username;

    //mesos
    private String pathToJava;

    //mesos
    private String evalWorkDir;

    private String marathonApiEndpoint;
    private String logAggregatorAddr;
    private String marathonUserName;
    private String marathonPassword;

    public MesosProperties(MarathonTrainingConfiguration configuration) {
        // The key path is made absolute and its backslashes become forward slashes, so C:\keys\id
        // becomes C:/keys/id.
        this.sshKey = configuration.getSshKeyPath().toAbsolutePath().toString().replace("\\", "/");
        this.sshKeyPassphrase = configuration.getSshKeyPassphrase();
        this.sshPort = configuration.getSshPort();
        this.username = configuration.getSshUserName();
        this.mesosHead = configuration.getHost();
        this.marathonApiEndpoint = configuration.getMarathonUrl();
        this.evalWorkDir = configuration.getEvalWorkDir();
        // These two values are fixed rather than taken from the configuration: the plain "java"
        // command and an empty log aggregator address.
        this.pathToJava = "java";
        this.logAggregatorAddr = "";
        this.marathonUserName = configuration.getUserName();
        this.marathonPassword = configuration.getPassword();
    }

    public String getSshKey() {
        return sshKey;
    }

    public String getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public String getMesosHead() {
        return mesosHead;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getUsername() {
        return username;
    }

    public String getPathToJava() {
        return pathToJava;
    }

    public String getEvalWorkDir() {
        return evalWorkDir;
    }

    public String getMarathonApiEndpoint() {
        return marathonApiEndpoint;
    }

    public String getLogAggregatorAddr() {
        return logAggregatorAddr;
    }

    public String getMarathonUserName() {
        return marathonUserName;
    }

    public String getMarathonPassword() {
        return marathonPassword;
    }

    /**
     * With evalWorkDir "/data/eval/", username "u.x" and egid "e42", this gives
     * "/data/eval/u-x/e42/". No separator is inserted after evalWorkDir, so it must end with a
     * slash.
     */
    public String getExperimentWorkDir(String egid) {
        return getUserWorkDir() + egid + "/";
    }

    private String getUserWorkDir() {
        return evalWorkDir + getEscapedUsername() + "/";
    }

    private String getEscapedUsername() {
        // Only dots are replaced with hyphens; a null username throws here.
        return username.replace(".", "-");
    }

}
