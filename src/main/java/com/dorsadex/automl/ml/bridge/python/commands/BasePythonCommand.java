package com.dorsadex.automl.ml.bridge.python.commands;

import com.dorsadex.automl.ml.bridge.python.BaseConfiguration;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.Codec;
import com.dorsadex.automl.ml.bridge.python.ipc.codec.CodecType;
import com.dorsadex.automl.util.CommonUtils;

import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * Base class for all commands executed on {@link com.dorsadex.automl.ml.bridge.python.BasePythonBridge}.
 * This class is responsible for containing and preparing a common data for any {@link PythonCommand}.
 * Provides protected methods that can be overridden to fill additional data
 * or limitations for prepared command data and a builder pattern to
 * instantiate command instances.
 */
public abstract class BasePythonCommand implements PythonCommand {
    /**
     * Keys of the limits section; values are sent only when non-null.
     */
    protected static final String LIMITS_KEY = "limits";
    protected static final String LIMIT_MAX_CPU_SECONDS_KEY = "max_cpu_seconds";
    protected static final String LIMIT_MAX_RSS_KEY = "max_rss";
    protected static final String LIMIT_MAX_HEAP_KEY = "max_heap";
    protected static final String LIMIT_MAX_STACK_KEY = "max_stack";
    protected static final String CONTEXT_WORK_PATH_KEY = "work_path";

    private static final String DEFAULT_VERSION = "v1";

    private static final String VERSION_KEY = "version";
    private static final String MODEL_KEY = "model";
    private static final String MODEL_NAME_KEY = "name";
    private static final String MODEL_INIT_PARAMS_KEY = "init_params";
    private static final String MODEL_CONTEXT_KEY = "context";
    /**
     * Same text as MODEL_CONTEXT_KEY but at the top level, beside model, so the two entries do not
     * collide.
     */
    private static final String CONTEXT_KEY = "context";

    /**
     * Raw cast so the JSON codec can be typed as String to Map.
     */
    protected static final Codec<String, Map> jsonCodec = (Codec) CodecType.get(CodecType.JSON);

    protected ProcessIPC ipc;
    protected String uid;
    protected String workPath;
    protected String modelName;

    private Double maxCpuSeconds;
    /**
     * The RSS, heap and stack limits are in MB but are sent under unit-less keys such as max_rss.
     */
    private Double maxRssMb;
    private Double maxHeapMb;
    private Double maxStackMb;

    protected BasePythonCommand(Builder builder) {
        this.ipc = builder.ipc;
        this.uid = builder.uid;
        this.workPath = builder.workPath;
        this.modelName = builder.modelName;

        this.maxCpuSeconds = builder.maxCpuSeconds;
        this.maxRssMb = builder.maxRssMb;
        this.maxHeapMb = builder.maxHeapMb;
        this.maxStackMb = builder.maxStackMb;

        // When no heap limit is given, CommonUtils.getPythonHeapMB() supplies one. If that default
        // is non-null, initLimits always writes max_heap.
        if (maxHeapMb == null) {
            maxHeapMb = CommonUtils.getPythonHeapMB();
        }
    }

    /**
     * Provides configuration to be used while command execution.
     *
     * @return configuration map
     */
    protected Map<String, Object> getConfiguration() {
        // The configuration is built fresh on each call from four sections: version, limits, model
        // and context. Each section is filled by its own overridable hook.
        BaseConfiguration configuration = new BaseConfiguration();

        configuration.setValue(VERSION_KEY, getVersion());
        configuration.setValue(LIMITS_KEY, this.buildLimitsConfiguration().asMap());
        configuration.setValue(MODEL_KEY, this.buildModelConfiguration().asMap());
        configuration.setValue(CONTEXT_KEY, this.buildContextConfiguration().asMap());

        return configuration.asMap();
    }

    /**
     * Provides version of command.
     * Default value is {@code v1}.
     *
     * @return current version
     */
    protected String getVersion() {
        return DEFAULT_VERSION;
    }

    /**
     * Initializes additional limitations for command execution.
     *
     * @param limitsConfig configuration with limitations data
     */
    protected void initLimits(BaseConfiguration limitsConfig) {
        // Nothing is written unless at least one limit is set; a subclass override replaces this
        // unless it calls super.
        if (Stream.of(maxCpuSeconds, maxHeapMb, maxRssMb, maxStackMb).anyMatch(Objects::nonNull)) {
            limitsConfig.setValueIfNotNull(LIMIT_MAX_CPU_SECONDS_KEY, maxCpuSeconds);
            limitsConfig.setValueIfNotNull(LIMIT_MAX_RSS_KEY, maxRssMb);
            limitsConfig.setValueIfNotNull(LIMIT_MAX_HEAP_KEY, maxHeapMb);
            limitsConfig.setValueIfNotNull(LIMIT_MAX_STACK_KEY, maxStackMb);
        }
    }

    /**
     * Initializes additional information for model that will be used in command.
     *
     * @param modelConfig configuration with model data
     */
    protected void initModel(BaseConfiguration modelConfig) {
        // default implementation does nothing
    }

    /**
     * Initializes additional model initialization parameters.
     *
     * @param initParamsConfig configuration with model initialization parameters data
     */
    protected void initModelInitParams(BaseConfiguration initParamsConfig) {
        // default implementation does nothing
    }

    /**
     * Initializes context parameters in model configuration for command.
     *
     * @param modelContextConfig configuration with model context data
     */
    protected void initModelContext(BaseConfiguration modelContextConfig) {
        // default implementation does nothing
    }

    /**
     * Initializes context parameters command.
     *
     * @param contextConfig configuration with context data
     */
    protected void initContext(BaseConfiguration contextConfig) {
        // default implementation does nothing
    }

    private BaseConfiguration buildLimitsConfiguration() {
        BaseConfiguration limitsConfig = new BaseConfiguration();
        initLimits(limitsConfig);

        return limitsConfig;
    }

    private BaseConfiguration buildModelConfiguration() {
        BaseConfiguration modelConfig = new BaseConfiguration();

        // The model name is the only entry set through setNotNullableValue; the other sections may
        // be empty maps.
        modelConfig.setNotNullableValue(MODEL_NAME_KEY, modelName);
        modelConfig.setValue(MODEL_INIT_PARAMS_KEY, buildModelInitParamsConfiguration().asMap());
        modelConfig.setValue(MODEL_CONTEXT_KEY, buildModelContextConfiguration().asMap());
        // initModel runs after name, init_params and context are in place, so a subclass hook sees
        // them.
        initModel(modelConfig);

        return modelConfig;
    }

    private BaseConfiguration buildModelInitParamsConfiguration() {
        BaseConfiguration initParamsConfig = new BaseConfiguration();
        initModelInitParams(initParamsConfig);

        return initParamsConfig;
    }

    private BaseConfiguration buildModelContextConfiguration() {
        BaseConfiguration modelContextConfig = new BaseConfiguration();
        initModelContext(modelContextConfig);

        return modelContextConfig;
    }

    private BaseConfiguration buildContextConfiguration() {
        BaseConfiguration contextConfig = new BaseConfiguration();
        // work_path is set before initContext so the hook can read or replace it.
        contextConfig.setValue(CONTEXT_WORK_PATH_KEY, workPath);
        initContext(contextConfig);

        return contextConfig;
    }

    /**
     * Self-typed builder: the setters return B so chained calls keep the concrete subclass type.
     * The unchecked casts hold only when a subclass passes itself as B.
     */
    public abstract static class Builder<B extends Builder<B, C>, C extends BasePythonCommand> {
        private ProcessIPC ipc;
        private String uid;
        private String modelName;

        private Double maxCpuSeconds;
        private Double maxRssMb;
        private Double maxHeapMb;
        private Double maxStackMb;

        private String workPath;

        public B ipc(ProcessIPC ipc) {
            this.ipc = ipc;
            return (B) this;
        }

        public B uid(String uid) {
            this.uid = uid;
            return (B) this;
        }

        public B modelName(String modelName) {
            this.modelName = modelName;
            return (B) this;
        }

        public B maxCpuSeconds(Double maxCpuSeconds) {
            this.maxCpuSeconds = maxCpuSeconds;
            return (B) this;
        }

        public B maxRssMb(Double maxRssMb) {
            this.maxRssMb = maxRssMb;
            return (B) this;
        }

        public B maxHeapMb(Double maxHeapMb) {
            this.maxHeapMb = maxHeapMb;
            return (B) this;
        }

        public B maxStackMb(Double maxStackMb) {
            this.maxStackMb = maxStackMb;
            return (B) this;
        }

        public B workingDir(String workPath) {
            this.workPath = workPath;
            return (B) this;
        }

        /**
         * Each command subclass supplies the constructor call that passes this builder up to
         * BasePythonCommand.
         */
        public abstract C build();
    }
}
