/*
 * Runs image processing for a Document through a Python server, using the inherited pipeline
 * bridge fields. process requires an initialized bridge. On its first call it sends an
 * init-process command carrying the working directories, the model path, a data path under the
 * extracted dependencies and the params. It then sends a process command for the document and
 * returns the response, which must be non-empty. The configuration override sets the image server
 * type, and the nested Builder creates instances.
 */
package com.dorsadex.automl.ml.bridge.python.image;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.PythonBridgeConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.image.PythonImageInitProcessCommand;
import com.dorsadex.automl.ml.bridge.python.commands.image.PythonImageProcessCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.PythonServerType;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

/**
 * Generic in process python pipeline bridge for image processing.
 *
 * @see PythonImagePipelineBridge
 */
public class GenericPythonImagePipelineBridge extends BasePythonPipelineBridge implements PythonImagePipelineBridge {

    /**
     * Becomes true only once the init-process command returns without throwing, so a failed init
     * is sent again on the next process call.
     */
    private boolean readyToProcess;

    protected GenericPythonImagePipelineBridge(Builder builder) {
        super(builder);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Optional<Map<String, Object>> process(Document document) {
        Preconditions.checkArgument(document != null, "Document must not be null.");
        Preconditions.checkState(isInitialized(), "Pipeline is not initialized.");

        if (!readyToProcess) {
            // The command gets pythonWorkingDir as its working directory and the raw workingDir as
            // its model path. The data path is the deps/data subdirectory of
            // pythonExtractedDependenciesDir, so /x resolves to /x/deps/data.
            PythonImageInitProcessCommand.builder()
                    .ipc(ipc)
                    .uid(uid)
                    .modelName(modelName)
                    .workingDir(pythonWorkingDir.toString())
                    .modelPath(workingDir)
                    .dataPath(pythonExtractedDependenciesDir
                            .resolve(Paths.get("deps", "data"))
                            .toString())
                    .params(params)
                    .build()
                    .execute();

            readyToProcess = true;
        }

        // params is sent again with every process command, not only with the init command.
        Optional response = PythonImageProcessCommand.builder()
                .ipc(ipc)
                .uid(uid)
                .modelName(modelName)
                .document(document)
                .params(params)
                .build()
                .execute();

        if (!response.isPresent()) {
            throw new SdkException(String.format("Empty response from python image processing: %s", uid));
        }

        // Reached only when the response is present, so callers never receive an empty Optional;
        // the type of the contained value is not checked.
        return response;
    }

    @Override
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        final PythonBridgeConfiguration configuration = super.getBridgeConfiguration();
        configuration.setServerType(PythonServerType.IMAGE);

        return configuration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonPipelineBridge.Builder<Builder, GenericPythonImagePipelineBridge> {

        public GenericPythonImagePipelineBridge build() {
            return new GenericPythonImagePipelineBridge(this);
        }

    }
}
