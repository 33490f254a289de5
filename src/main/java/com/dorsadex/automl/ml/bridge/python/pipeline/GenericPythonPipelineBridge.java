/*
 * A concrete pipeline bridge that takes the base bridge's configuration and only sets its server
 * type to "pipeline". Instances are made through the static builder, whose build method passes
 * itself to the protected constructor.
 */
package com.dorsadex.automl.ml.bridge.python.pipeline;

import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.PythonBridgeConfiguration;

public class GenericPythonPipelineBridge extends BasePythonPipelineBridge {

    protected GenericPythonPipelineBridge(Builder builder) {
        super(builder);
    }

    @Override
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        // The configuration built by the superclass is changed in place before being returned.
        PythonBridgeConfiguration configuration = super.getBridgeConfiguration();
        configuration.setServerType("pipeline");
        return configuration;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder extends BasePythonPipelineBridge.Builder<Builder, GenericPythonPipelineBridge> {
        @Override
        public GenericPythonPipelineBridge build() {
            return new GenericPythonPipelineBridge(this);
        }
    }
}
