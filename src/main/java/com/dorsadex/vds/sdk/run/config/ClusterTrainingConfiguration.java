/*
 * Configuration built only through its Builder, which creates one instance up front and writes
 * each value straight into it. build returns that same instance, so calling a setter after build
 * changes a configuration already handed out. The SSH port defaults to 22, the id keeps the base
 * default, and parameters keep the base's empty map unless replaced. inputDir is converted to a
 * Path when it is set.
 */
package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Training on the AutoML services: the training set is uploaded over SSH into workingDir, the
 * worker into sharedWorkerDir, and the training is started through the API at endpoint. Fields stay
 * null unless given, so none are sent. Without a passphrase the key is read as unencrypted.
 */
public class ClusterTrainingConfiguration extends BaseRunnerConfiguration {

    private String endpoint;
    private String sshHost;
    private int sshPort = 22;
    private String sshUsername;
    private String sshKey;
    private String sshKeyPassphrase;
    private String workingDir;
    private String sharedWorkerDir;

    /**
     * Replaces the base class's empty list, so a configuration built without fields(...) returns
     * null from getFields.
     */
    private ClusterTrainingConfiguration() {
        fields = null;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getEndpoint() {
        return endpoint;
    }

    public String getSshHost() {
        return sshHost;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getSshUsername() {
        return sshUsername;
    }

    public String getSshKey() {
        return sshKey;
    }

    public String getSshKeyPassphrase() {
        // sshj reads an unencrypted key with an empty passphrase, and fails on none.
        return sshKeyPassphrase == null ? "" : sshKeyPassphrase;
    }

    public String getWorkingDir() {
        return workingDir;
    }

    public String getSharedWorkerDir() {
        return sharedWorkerDir;
    }

    public static class Builder {
        private final ClusterTrainingConfiguration configuration = new ClusterTrainingConfiguration();

        public Builder id(String id) {
            configuration.id = id;
            return this;
        }

        public Builder inputDir(String inputDir) {
            // Paths.get fails on a null or malformed string, so a bad input dir is reported when
            // the builder method is called rather than later.
            configuration.inputDir = Paths.get(inputDir);
            return this;
        }

        public Builder endpoint(String endpoint) {
            configuration.endpoint = endpoint;
            return this;
        }

        public Builder sshHost(String sshHost) {
            configuration.sshHost = sshHost;
            return this;
        }

        public Builder sshPort(int sshPort) {
            configuration.sshPort = sshPort;
            return this;
        }

        public Builder sshUsername(String sshUsername) {
            configuration.sshUsername = sshUsername;
            return this;
        }

        public Builder sshKey(String sshKey) {
            configuration.sshKey = sshKey;
            return this;
        }

        public Builder sshKeyPassphrase(String sshKeyPassphrase) {
            configuration.sshKeyPassphrase = sshKeyPassphrase;
            return this;
        }

        public Builder workingDir(String workingDir) {
            configuration.workingDir = workingDir;
            return this;
        }

        public Builder sharedWorkerDir(String sharedWorkerDir) {
            configuration.sharedWorkerDir = sharedWorkerDir;
            return this;
        }

        /**
         * Stores the given list itself; passing null keeps the behaviour of sending no fields.
         */
        public Builder fields(List<FieldInfo> fields) {
            configuration.fields = fields;
            return this;
        }

        /**
         * Replaces the base map with the caller's own map, which the runners then add to, so the
         * caller sees those additions; without this call the base's empty HashMap is used.
         */
        public Builder parameters(Map<String, Object> parameters) {
            configuration.parameters = parameters;
            return this;
        }

        /**
         * Returns the builder's single instance every time, so two build calls yield the same
         * object.
         */
        public ClusterTrainingConfiguration build() {
            return configuration;
        }
    }
}
