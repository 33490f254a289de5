/*
 * Holds the connection settings and credentials a task execution context needs: automation and
 * AutoML service access, application hosts, S3 storage, RPA bot ports, OCR polling and JWT reuse.
 * It is built once, either through the nested Builder or by Jackson from JSON, which fills the
 * builder and then calls build(). All fields except two are final and fixed at build time.
 * jwtService can still be replaced through its setter. jwtService and dataStoreProperties are
 * transient, so Java serialization leaves them null in a deserialized copy. The getters return the
 * stored values as they are, with no defaults or checks.
 */
package com.dorsadex.dorsatix.executor;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallero.crowdcontrol.dorsatix.plugin.security.provider.ISecureEntryProvider;
import com.dorsadex.task.execution.configuration.ExecutionDataStoreProperties;
import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.utils.client.S3ContextKeyDTO;

import java.io.Serializable;
import java.util.Map;

/**
 * This class provides accessors for task context execution configuration parameters.
 */
@JsonDeserialize(builder = TaskContextConfigurationParameters.Builder.class)
public class TaskContextConfigurationParameters implements Serializable {
    @Deprecated
    private final String automationUrl;
    @Deprecated
    private final String automationUser;
    @Deprecated
    private final String automationPassword;
    private final String automlServicesEndpoint;
    private final String automlServicesUsername;
    private final String automlServicesPassword;
    private final String applicationHost;
    private final String applicationContextPath;
    private final String internalApplicationHost;
    private final String internalApplicationContextPath;
    private final String dorsadexAccessKey;
    private final String dorsadexSecretKey;
    private final String applicationResourceUrl;
    private final String s3EnpointUrl;
    private final String s3AccessKey;
    private final String s3SecretKey;
    private final String s3SignerType;
    /**
     * May be null if the builder never received a map; otherwise it is the exact map instance
     * handed to the builder, so it is shared with whoever supplied it.
     */
    private final Map<String, S3ContextKeyDTO> s3KeyMap;
    /**
     * This map and s3KeyMap are non-transient fields of a Serializable class, so Java
     * serialization of this object succeeds only if both maps and their entries are serializable.
     */
    private final Map<String, ISecureEntryProvider> securityProviderMap;
    private final String recorderImagesBucket;
    private final String rpaBotRelayPort;
    private final String rpaBotAgentPort;
    //ocr
    private final String ocrApiUrl;
    /**
     * Boxed Integer, like the interval below, so an unset value stays null rather than 0; callers
     * must check for null before unboxing.
     */
    private final Integer ocrCompletionPollingTimeoutSeconds;
    private final Integer ocrCompletionPollingIntervalSeconds;
    /**
     * Primitive int, unlike the two OCR polling values, so a builder that never sets it yields 0
     * rather than null; the provider fills it from the OCR token reuse period.
     */
    private final int jwtTokenReusePeriodMinutes;
    /**
     * Not final, so setJwtService can replace it after construction; transient, so it is null
     * after Java deserialization until it is set again.
     */
    private transient JwtService jwtService;
    /**
     * Also transient, but it has no setter, so a Java-deserialized copy keeps it null for the life
     * of that copy.
     */
    private transient ExecutionDataStoreProperties dataStoreProperties;

    /**
     * Assigns null or 0 to every field because a constructor must definitely assign each final
     * field; the result carries no settings at all.
     */
    private TaskContextConfigurationParameters() {
        automationUrl = null;
        automationUser = null;
        automationPassword = null;
        automlServicesEndpoint = null;
        automlServicesUsername = null;
        automlServicesPassword = null;
        applicationHost = null;
        applicationContextPath = null;
        internalApplicationHost = null;
        internalApplicationContextPath = null;
        dorsadexAccessKey = null;
        dorsadexSecretKey = null;
        applicationResourceUrl = null;
        s3EnpointUrl = null;
        s3AccessKey = null;
        s3SecretKey = null;
        s3SignerType = null;
        s3KeyMap = null;
        securityProviderMap = null;
        recorderImagesBucket = null;
        rpaBotRelayPort = null;
        rpaBotAgentPort = null;
        ocrApiUrl = null;
        ocrCompletionPollingTimeoutSeconds = null;
        ocrCompletionPollingIntervalSeconds = null;
        jwtTokenReusePeriodMinutes = 0;
        jwtService = null;
        dataStoreProperties = null;
    }

    /**
     * Copies each builder field in one pass, so the object reflects the builder's values at the
     * moment build() runs. Later builder calls do not reach it, but the two maps, jwtService and
     * dataStoreProperties are the same instances the builder held.
     */
    private TaskContextConfigurationParameters(Builder builder) {
        automationUrl = builder.automationUrl;
        automationUser = builder.automationUser;
        automationPassword = builder.automationPassword;
        automlServicesEndpoint = builder.automlServicesEndpoint;
        automlServicesUsername = builder.automlServicesUsername;
        automlServicesPassword = builder.automlServicesPassword;
        applicationHost = builder.applicationHost;
        applicationContextPath = builder.applicationContextPath;
        internalApplicationHost = builder.internalApplicationHost;
        internalApplicationContextPath = builder.internalApplicationContextPath;
        dorsadexAccessKey = builder.dorsadexAccessKey;
        dorsadexSecretKey = builder.dorsadexSecretKey;
        applicationResourceUrl = builder.applicationResourceUrl;
        s3EnpointUrl = builder.s3EnpointUrl;
        s3AccessKey = builder.s3AccessKey;
        s3SecretKey = builder.s3SecretKey;
        s3SignerType = builder.s3SignerType;
        s3KeyMap = builder.s3KeyMap;
        securityProviderMap = builder.securityProviderMap;
        recorderImagesBucket = builder.recorderImagesBucket;
        rpaBotRelayPort = builder.rpaBotRelayPort;
        rpaBotAgentPort = builder.rpaBotAgentPort;
        ocrApiUrl = builder.ocrApiUrl;
        ocrCompletionPollingTimeoutSeconds = builder.ocrCompletionPollingTimeoutSeconds;
        ocrCompletionPollingIntervalSeconds = builder.ocrCompletionPollingIntervalSeconds;
        jwtTokenReusePeriodMinutes = builder.jwtTokenReusePeriodMinutes;
        jwtService = builder.jwtService;
        dataStoreProperties = builder.dataStoreProperties;
    }


    /**
     * Returns the value supplied for this deprecated field, or null if none was set; the user and
     * password getters below behave the same way.
     */
    @Deprecated
    public String getAutomationUrl() {
        return automationUrl;
    }

    @Deprecated
    public String getAutomationUser() {
        return automationUser;
    }

    @Deprecated
    public String getAutomationPassword() {
        return automationPassword;
    }

    public String getAutomlServicesEndpoint() {
        return automlServicesEndpoint;
    }

    public String getAutomlServicesUsername() {
        return automlServicesUsername;
    }

    public String getAutomlServicesPassword() {
        return automlServicesPassword;
    }

    public String getApplicationHost() {
        return applicationHost;
    }

    public String getApplicationContextPath() {
        return applicationContextPath;
    }

    public String getInternalApplicationHost() {
        return internalApplicationHost;
    }

    public String getInternalApplicationContextPath() {
        return internalApplicationContextPath;
    }

    public String getDorsadexAccessKey() {
        return dorsadexAccessKey;
    }

    public String getDorsadexSecretKey() {
        return dorsadexSecretKey;
    }

    public String getApplicationResourceUrl() {
        return applicationResourceUrl;
    }

    public String getS3EnpointUrl() {
        return s3EnpointUrl;
    }

    public String getS3AccessKey() {
        return s3AccessKey;
    }

    public String getS3SecretKey() {
        return s3SecretKey;
    }

    public Map<String, S3ContextKeyDTO> getS3KeyMap() {
        return s3KeyMap;
    }

    public String getS3SignerType() {
        return s3SignerType;
    }

    public Map<String, ISecureEntryProvider> getSecurityProviderMap() {
        return securityProviderMap;
    }

    public String getRecorderImagesBucket() {
        return recorderImagesBucket;
    }

    public String getRpaBotRelayPort() {
        return rpaBotRelayPort;
    }

    public String getRpaBotAgentPort() {
        return rpaBotAgentPort;
    }

    public String getOcrApiUrl() {
        return ocrApiUrl;
    }

    /**
     * Returns null when no timeout was configured; unboxing that into an int would throw
     * NullPointerException.
     */
    public Integer getOcrCompletionPollingTimeoutSeconds() {
        return ocrCompletionPollingTimeoutSeconds;
    }

    public Integer getOcrCompletionPollingIntervalSeconds() {
        return ocrCompletionPollingIntervalSeconds;
    }

    /**
     * Returns 0 when the value was never configured, since the field is a primitive.
     */
    public int getJwtTokenReusePeriodMinutes() {
        return jwtTokenReusePeriodMinutes;
    }

    /**
     * Returns whatever was last set through the builder or setJwtService, or null on a
     * Java-deserialized copy until setJwtService is called.
     */
    public JwtService getJwtService() {
        return jwtService;
    }

    /**
     * This is the class's only mutator, and instances are passed by reference, so every holder of
     * this object sees the replacement.
     */
    public void setJwtService(JwtService jwtService) {
        this.jwtService = jwtService;
    }

    /**
     * With no setter for this field, a null here after Java deserialization cannot be filled in on
     * the same instance.
     */
    public ExecutionDataStoreProperties getDataStoreProperties() {
        return dataStoreProperties;
    }

    /**
     * The only public way to get a Builder, since the Builder constructor is private; each call
     * returns a fresh builder whose fields are all null or 0.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * With an empty prefix, Jackson maps each JSON property to the builder method of the same name
     * and then calls build(); for example, a key ocrApiUrl calls ocrApiUrl(String). Renaming a
     * builder method therefore changes the accepted JSON key.
     */
    @JsonPOJOBuilder(withPrefix = "")
    public static final class Builder {
        private String automationUrl;
        private String automationUser;
        private String automationPassword;
        private String automlServicesEndpoint;
        private String automlServicesUsername;
        private String automlServicesPassword;
        private String applicationHost;
        private String applicationContextPath;
        private String internalApplicationHost;
        private String internalApplicationContextPath;
        private String dorsadexAccessKey;
        private String dorsadexSecretKey;
        private String applicationResourceUrl;
        private String s3EnpointUrl;
        private String s3AccessKey;
        private String s3SecretKey;
        private String s3SignerType;
        private Map<String, S3ContextKeyDTO> s3KeyMap;
        private Map<String, ISecureEntryProvider> securityProviderMap;
        private String recorderImagesBucket;
        private String rpaBotRelayPort;
        private String rpaBotAgentPort;
        private String ocrApiUrl;
        private Integer ocrCompletionPollingTimeoutSeconds;
        private Integer ocrCompletionPollingIntervalSeconds;
        /**
         * Stays 0 if jwtTokenReusePeriodMinutes(int) is never called, and that 0 passes straight
         * through to the built object.
         */
        private int jwtTokenReusePeriodMinutes;
        private JwtService jwtService;
        private ExecutionDataStoreProperties dataStoreProperties;

        private Builder() {
        }

        public Builder automationUrl(String automationUrl) {
            this.automationUrl = automationUrl;
            return this;
        }

        public Builder automationUser(String automationUser) {
            this.automationUser = automationUser;
            return this;
        }

        public Builder automationPassword(String automationPassword) {
            this.automationPassword = automationPassword;
            return this;
        }

        public Builder automlServicesEndpoint(String automlServicesEndpoint) {
            this.automlServicesEndpoint = automlServicesEndpoint;
            return this;
        }

        public Builder automlServicesUsername(String automlServicesUsername) {
            this.automlServicesUsername = automlServicesUsername;
            return this;
        }

        public Builder automlServicesPassword(String automlServicesPassword) {
            this.automlServicesPassword = automlServicesPassword;
            return this;
        }

        public Builder applicationHost(String applicationHost) {
            this.applicationHost = applicationHost;
            return this;
        }

        public Builder applicationContextPath(String applicationContextPath) {
            this.applicationContextPath = applicationContextPath;
            return this;
        }

        public Builder internalApplicationHost(String internalApplicationHost) {
            this.internalApplicationHost = internalApplicationHost;
            return this;
        }

        public Builder internalApplicationContextPath(String internalApplicationContextPath) {
            this.internalApplicationContextPath = internalApplicationContextPath;
            return this;
        }

        public Builder dorsadexAccessKey(String dorsadexAccessKey) {
            this.dorsadexAccessKey = dorsadexAccessKey;
            return this;
        }

        public Builder dorsadexSecretKey(String dorsadexSecretKey) {
            this.dorsadexSecretKey = dorsadexSecretKey;
            return this;
        }

        public Builder applicationResourceUrl(String applicationResourceUrl) {
            this.applicationResourceUrl = applicationResourceUrl;
            return this;
        }

        public Builder s3EnpointUrl(String s3EnpointUrl) {
            this.s3EnpointUrl = s3EnpointUrl;
            return this;
        }

        public Builder s3AccessKey(String s3AccessKey) {
            this.s3AccessKey = s3AccessKey;
            return this;
        }

        public Builder s3SecretKey(String s3SecretKey) {
            this.s3SecretKey = s3SecretKey;
            return this;
        }

        public Builder s3SignerType(String s3SignerType) {
            this.s3SignerType = s3SignerType;
            return this;
        }

        /**
         * Stores the reference, not a copy, so later changes to the passed map show in every
         * object built from this builder.
         */
        public Builder s3KeyMap(Map<String, S3ContextKeyDTO> s3KeyMap) {
            this.s3KeyMap = s3KeyMap;
            return this;
        }

        public Builder securityProviderMap(Map<String, ISecureEntryProvider> securityProviderMap) {
            this.securityProviderMap = securityProviderMap;
            return this;
        }

        public Builder recorderImagesBucket(String recorderImagesBucket) {
            this.recorderImagesBucket = recorderImagesBucket;
            return this;
        }

        public Builder rpaBotRelayPort(String rpaBotRelayPort) {
            this.rpaBotRelayPort = rpaBotRelayPort;
            return this;
        }

        public Builder rpaBotAgentPort(String rpaBotAgentPort) {
            this.rpaBotAgentPort = rpaBotAgentPort;
            return this;
        }

        public Builder ocrApiUrl(String ocrApiUrl) {
            this.ocrApiUrl = ocrApiUrl;
            return this;
        }

        public Builder ocrCompletionPollingTimeoutSeconds(Integer ocrCompletionPollingTimeoutSeconds) {
            this.ocrCompletionPollingTimeoutSeconds = ocrCompletionPollingTimeoutSeconds;
            return this;
        }

        public Builder ocrCompletionPollingIntervalSeconds(Integer ocrCompletionPollingIntervalSeconds) {
            this.ocrCompletionPollingIntervalSeconds = ocrCompletionPollingIntervalSeconds;
            return this;
        }

        public Builder jwtTokenReusePeriodMinutes(int jwtTokenReusePeriodMinutes) {
            this.jwtTokenReusePeriodMinutes = jwtTokenReusePeriodMinutes;
            return this;
        }

        /**
         * The value given here is only the starting one, because setJwtService on the built object
         * can replace it afterwards.
         */
        public Builder jwtService(JwtService jwtService) {
            this.jwtService = jwtService;
            return this;
        }

        public Builder dataStoreProperties(ExecutionDataStoreProperties dataStoreProperties) {
            this.dataStoreProperties = dataStoreProperties;
            return this;
        }

        /**
         * Each call creates a new instance from the current values, so one builder can yield
         * several objects that share the same map and service references.
         */
        public TaskContextConfigurationParameters build() {
            return new TaskContextConfigurationParameters(this);
        }
    }
}
