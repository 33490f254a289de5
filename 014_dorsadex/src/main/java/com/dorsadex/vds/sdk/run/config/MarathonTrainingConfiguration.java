package com.dorsadex.vds.sdk.run.config;

import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

/**
 * Training on a Mesos cluster through Marathon: host is the Mesos head, reached over SSH (port 22,
 * key ~/.ssh/id_rsa and the local user name unless given); Marathon answers at http://host:8080
 * unless given.
 */
public class MarathonTrainingConfiguration extends BaseRunnerConfiguration {

    private final String host;
    private Path sshKeyPath = Paths.get(System.getProperty("user.home"), ".ssh", "id_rsa");
    private String sshKeyPassphrase;
    private int sshPort = 22;
    private String sshUserName = System.getProperty("user.name");
    private String marathonUrl;
    private String evalWorkDir;
    private String userName;
    private String password;

    private MarathonTrainingConfiguration(String host) {
        this.host = host;
        this.marathonUrl = "http://" + host + ":8080";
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
