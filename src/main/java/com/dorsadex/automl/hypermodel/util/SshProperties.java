/*
 * Immutable settings object filled only through its nested Builder: builder() returns a fresh
 * builder, its setters return it for chaining, and build copies the current fields into a new
 * SshProperties. A builder can be reused; later builds reflect later setter calls, and objects
 * built earlier are unaffected.
 */
package com.dorsadex.automl.hypermodel.util;

/**
 * SSH connection settings of {@link SshUploader}: host and port, user, and the private key file
 * with its passphrase (without a key, the user's default keys are tried).
 */
public class SshProperties {
    private final String host;
    private final int port;
    private final String username;
    private final String sshKey;
    private final String sshKeyPassphrase;

    /**
     * All values are copied at construction; build checks nothing, so host, username, key and
     * passphrase may be null.
     */
    private SshProperties(Builder builder) {
        this.host = builder.host;
        this.port = builder.port;
        this.username = builder.username;
        this.sshKey = builder.sshKey;
        this.sshKeyPassphrase = builder.sshKeyPassphrase;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUsername() {
        return username;
    }

    public String getSshKey() {
        return sshKey;
    }

    public String getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public static class Builder {
        private String host;
        /**
         * The port is 22, the standard SSH port, when port is never called.
         */
        private int port = 22;
        private String username;
        private String sshKey;
        private String sshKeyPassphrase;

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder sshKey(String sshKey) {
            this.sshKey = sshKey;
            return this;
        }

        public Builder sshKeyPassphrase(String sshKeyPassphrase) {
            this.sshKeyPassphrase = sshKeyPassphrase;
            return this;
        }

        public SshProperties build() {
            return new SshProperties(this);
        }
    }
}
