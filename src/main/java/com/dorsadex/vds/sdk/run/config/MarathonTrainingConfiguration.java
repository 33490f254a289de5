/*
 * Gathers the connection settings for training on a Marathon-managed cluster. Each SSH and
 * endpoint value is resolved from the environment, a system property or a default while the object
 * is constructed, which happens when builder(host) is called. The Builder then adds only the
 * inherited input directory, fields and parameters, and build() returns the same instance.
 */
package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Training on a Mesos cluster through Marathon: host is the Mesos head, reached over SSH (port 22,
 * key ~/.ssh/id_rsa without passphrase and the local user name unless given); Marathon answers at
 * http://host:8080 unless given; experiments are uploaded under /data/eval/ unless given. Each
 * setting is read from the environment variable, or else the system property, of its name.
 */
public class MarathonTrainingConfiguration extends BaseRunnerConfiguration {

    private final String host;
    /**
     * Default example: with user.home set to /home/u this is /home/u/.ssh/id_rsa.
     */
    private Path sshKeyPath = Paths.get(setting("MESOS_SSH_KEY",
            Paths.get(System.getProperty("user.home"), ".ssh", "id_rsa").toString()));
    // sshj reads an unencrypted key with an empty passphrase, and fails on none.
    private String sshKeyPassphrase = setting("MESOS_SSH_KEY_PASSPHRASE", "");
    /**
     * Parsed at construction, so a non-numeric MESOS_SSH_PORT makes builder(host) throw
     * NumberFormatException.
     */
    private int sshPort = Integer.parseInt(setting("MESOS_SSH_PORT", "22"));
    private String sshUserName = setting("MESOS_SSH_USER", System.getProperty("user.name"));
    private String marathonUrl;
    // MesosProperties uses it as a prefix, so it ends with "/".
    private String evalWorkDir = StringUtils.appendIfMissing(setting("MESOS_EVAL_WORK_DIR", "/data/eval/"), "/");
    private String userName;
    private String password;

    private MarathonTrainingConfiguration(String host) {
        this.host = host;
        this.marathonUrl = setting("MARATHON_ENDPOINT_URL", "http://" + host + ":8080");
    }

    private static String setting(String name, String defaultValue) {
        // A non-blank environment variable wins; an unset or blank one falls back to the system
        // property, and an unset property falls back to defaultValue.
        return StringUtils.defaultIfBlank(System.getenv(name), System.getProperty(name, defaultValue));
    }

    public static Builder builder(String host) {
        return new Builder(host);
    }

    public String getHost() {
        return host;
    }

    public Path getSshKeyPath() {
        return sshKeyPath;
    }

    public String getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public int getSshPort() {
        return sshPort;
    }

    public String getSshUserName() {
        return sshUserName;
    }

    public String getMarathonUrl() {
        return marathonUrl;
    }

    public String getEvalWorkDir() {
        return evalWorkDir;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final MarathonTrainingConfiguration configuration;

        private Builder(String host) {
            configuration = new MarathonTrainingConfiguration(host);
        }

        public Builder inputDir(Path inputDir) {
            configuration.inputDir = inputDir;
            return this;
        }

        public Builder fields(List<FieldInfo> fields) {
            configuration.fields = fields;
            return this;
        }

        public Builder parameters(Map<String, Object> parameters) {
            configuration.parameters = parameters;
            return this;
        }

        public MarathonTrainingConfiguration build() {
            return configuration;
        }
    }
}
