/*
 * Assembles a single TaskContextConfigurationParameters when Spring constructs this component. It
 * copies values from six property sources, plus the JwtService and data-store properties, into one
 * builder and builds once. Each private fill method sets a disjoint group of builder fields, so
 * their order in the constructor does not change the result. Afterwards the provider only hands
 * out that built instance and the JwtService it was given.
 */
package com.dorsadex.task.execution.configuration;

import com.dorsadex.spa.automl.client.configuration.AutoMlServicesParameters;
import com.dorsadex.spa.automl.client.configuration.AutomationProperties;
import com.dorsadex.util.jwt.JwtService;
import com.dorsadex.dorsatix.executor.TaskContextConfigurationParameters;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TaskConfigurationParametersProvider {
    /**
     * Built once in the constructor and returned by reference on every call, so all callers share
     * one instance that setJwtService can change.
     */
    private final TaskContextConfigurationParameters configurationParameters;
    /**
     * Kept apart from the copy inside configurationParameters: if setJwtService is later called on
     * the shared parameters, this field still holds the original service.
     */
    private final JwtService jwtService;

    @Autowired
    public TaskConfigurationParametersProvider(AutomationProperties automationProperties,
                                               AutoMlServicesParameters autoMlServicesParameters,
                                               S3Properties s3Properties,
                                               ControlTowerProperties ctProperties,
                                               RpaProperties rpaProperties,
                                               OcrProperties ocrProperties,
                                               JwtService jwtService,
                                               ExecutionDataStoreProperties dataStoreProperties) {

        // The calls below set all 28 of the builder's fields, so a field ends up null or 0 only if
        // its source returns that.
        final TaskContextConfigurationParameters.Builder builder = TaskContextConfigurationParameters.builder();

        fillControlTowerProperties(ctProperties, builder);
        fillAutomlProperties(automationProperties, autoMlServicesParameters, builder);
        fillS3Properties(s3Properties, builder);
        fillRpaProperties(rpaProperties, builder);
        fillOcrProperties(ocrProperties, builder);
        builder.dataStoreProperties(dataStoreProperties);

        this.jwtService = jwtService;
        // jwtService is set last, just before the single build() call, so after construction the
        // parameters change only through setJwtService.
        configurationParameters = builder.jwtService(jwtService)
                                         .build();
    }

    public TaskContextConfigurationParameters getConfigurationParameters() {
        return configurationParameters;
    }

    public JwtService getJwtService() {
        return jwtService;
    }

    private void fillAutomlProperties(AutomationProperties automationProperties, AutoMlServicesParameters autoMlServicesParameters, TaskContextConfigurationParameters.Builder builder) {
        builder.automationUrl(automationProperties.getServiceURL())
               .automationUser(automationProperties.getServiceUsername())
               .automationPassword(automationProperties.getServicePassword())
               .automlServicesEndpoint(autoMlServicesParameters.getServicesEndpoint())
               .automlServicesUsername(autoMlServicesParameters.getServicesUsername())
               .automlServicesPassword(autoMlServicesParameters.getServicesPassword());
    }

    private void fillControlTowerProperties(ControlTowerProperties ctProperties, TaskContextConfigurationParameters.Builder builder) {
        builder.applicationHost(ctProperties.getApplicationHost())
               .applicationContextPath(ctProperties.getApplicationContextPath())
               .internalApplicationHost(ctProperties.getInternalApplicationHost())
               .internalApplicationContextPath(ctProperties.getInternalApplicationContextPath())
               .dorsadexAccessKey(ctProperties.getDorsadexAccessKey())
               .dorsadexSecretKey(ctProperties.getDorsadexSecretKey())
               .applicationResourceUrl(ctProperties.getApplicationResourceUrl());
    }

    private void fillRpaProperties(RpaProperties rpaProperties, TaskContextConfigurationParameters.Builder builder) {
        builder.rpaBotAgentPort(rpaProperties.getBotAgentPort())
               .rpaBotRelayPort(rpaProperties.getBotRelayPort());
    }

    /**
     * Stores whatever map instances the two map getters return, so the built parameters share
     * those instances with their source.
     */
    private void fillS3Properties(S3Properties s3Properties, TaskContextConfigurationParameters.Builder builder) {
        builder.s3EnpointUrl(s3Properties.getS3EndpointUrl())
               .s3AccessKey(s3Properties.getS3AccessKey())
               .s3SecretKey(s3Properties.getS3SecretKey())
               .s3KeyMap(s3Properties.getS3KeyMap())
               .s3SignerType(s3Properties.getS3SignerType())
               .securityProviderMap(s3Properties.getSecurityProviderMap())
               .recorderImagesBucket(s3Properties.getRecorderImagesBucket());
    }

    /**
     * Also sets jwtTokenReusePeriodMinutes from the OCR token reuse period, so the JWT reuse
     * interval in the parameters comes from the OCR configuration.
     */
    private void fillOcrProperties(OcrProperties ocrProperties, TaskContextConfigurationParameters.Builder builder) {
        builder.ocrApiUrl(ocrProperties.getApiBaseUrl())
               .ocrCompletionPollingTimeoutSeconds(ocrProperties.getCompletionPollingTimeoutSeconds())
               .ocrCompletionPollingIntervalSeconds(ocrProperties.getCompletionPollingIntervalSeconds())
               .jwtTokenReusePeriodMinutes(ocrProperties.getTokenReusePeriodMinutes());
    }

}
