/*
 * Extracts features from a Document by sending commands to a Python server through the inherited
 * bridge fields ipc, uid, modelName and pythonWorkingDir. Callers must call init first. extract
 * checks its argument and then the bridge state. On its first call it sends a one-time
 * init-extract command, and on every call it sends an extract command for the document, casting
 * the non-empty response to a map of feature collections. The configuration override sets the
 * features-extractor server type, and instances come from the nested Builder.
 */
package com.dorsadex.automl.ml.bridge.python.fe;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BasePythonBridge;
import com.dorsadex.automl.ml.bridge.python.PythonBridgeConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.fe.PythonFEExtractCommand;
import com.dorsadex.automl.ml.bridge.python.commands.fe.PythonFEInitExtractCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.PythonServerType;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;

/**
 * Generic python features extractor bridge
 */
public class GenericPythonFeaturesExtractorBridge extends BasePythonBridge implements PythonFeaturesExtractorBridge {

    private static final String ERR_NOT_INITIALIZED = "Features extractor is not initialized.";
    private static final String ERR_ALREADY_INITIALIZED = "Features extractor is already initialized.";
    private static final String ERR_NULL_ARGUMENT = "Document must not be null.";

    /**
     * Set only after the init-extract command returns without throwing, so later extract calls
     * skip that command; if it throws, the flag stays false and the next call sends it again.
     */
    private boolean readyToExtract;

    protected GenericPythonFeaturesExtractorBridge(Builder builder) {
        super(builder);
    }

    @Override
    public void init() {
        // Rejects a repeated init before super.init is reached, so a second call fails with
        // IllegalStateException instead of running the base initialization again.
        Preconditions.checkState(!isInitialized(), ERR_ALREADY_INITIALIZED);

        super.init();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Collection<Feature>> extract(
            Document document
    ) {
        // The argument check comes before the state check, so a null document reports
        // IllegalArgumentException even on an uninitialized bridge.
        Preconditions.checkArgument(document != null, ERR_NULL_ARGUMENT);
        Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);

        if (!readyToExtract) {
            PythonFEInitExtractCommand.builder()
                    .ipc(ipc)
                    .uid(uid)
                    .modelName(modelName)
                    .workingDir(pythonWorkingDir.toString())
                    .build()
                    .execute();

            readyToExtract = true;
        }

        Optional response = PythonFEExtractCommand.builder()
                .document(document)
                .ipc(ipc)
                .uid(uid)
                .modelName(modelName)
                .build()
                .execute();

        // An absent response is not passed on as empty but turned into an SdkException that names
        // this bridge's uid.
        if (!response.isPresent()) {
            throw new SdkException(String.format("Empty response from python features extractor: %s", uid));
        }

        // The cast checks only that the value is a Map; its key and element types are not verified
        // here.
        return (Map<String, Collection<Feature>>) response.get();
    }

    @Override
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        final PythonBridgeConfiguration configuration = super.getBridgeConfiguration();
        // Takes the configuration built by the base class and sets its server type to features
        // extractor before returning it.
        configuration.setServerType(PythonServerType.FEATURES_EXTRACTOR);

        return configuration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonBridge.Builder<Builder, GenericPythonFeaturesExtractorBridge> {

        public GenericPythonFeaturesExtractorBridge build() {
            return new GenericPythonFeaturesExtractorBridge(this);
        }

    }

}
