/*
 * Holds the settings for a Python bridge as values stored under colon-separated keys through the
 * inherited setValue, getValue and addValue methods. The constructor seeds defaults. The typed
 * setters convert paths to strings and transport types to their codes before storing them.
 * getTransportType reverses that conversion when the transport is read back.
 */
package com.dorsadex.automl.ml.bridge.python;

import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;

import java.nio.file.Path;
import java.util.ArrayList;

public class PythonBridgeConfiguration extends BaseConfiguration {
    private static final String DEFAULT_SERVER_TYPE = "generic";
    private static final String DEFAULT_PYTHON_BIN = "python";

    private static final String SERVER_TYPE_KEY = "server:type";
    private static final String SERVER_PARAMS_KEY = "server:params";
    private static final String SERVER_ENTRYPOINT_KEY = "server:entrypoint";

    private static final String TRANSPORT_TYPE_KEY = "transport:type";
    private static final String TRANSPORT_PARAMS_KEY = "transport:params";

    private static final String GENERAL_DEBUG_KEY = "general:debug";
    private static final String GENERAL_LOG_PATH_KEY = "general:log_path";

    private static final String ML_LIBS_SYS_PATH_KEY = "ml.libs:sys.path";
    private static final String ML_LIBS_DEPS_PYTHON_BIN_KEY = "ml.libs:deps:python_bin";
    private static final String ML_LIBS_DEPS_PATH_KEY = "ml.libs:deps:path";
    private static final String ML_LIBS_DEPS_EXTRACT_PATH_KEY = "ml.libs:deps:extract_path";
    private static final String ML_LIBS_DEPS_INSTALL_PATH_KEY = "ml.libs:deps:install_path";

    /**
     * Seeds every key except the extract and install paths, so those two stay unset until their
     * setters run; the two list-valued keys start as empty ArrayLists, which the add methods
     * target.
     */
    public PythonBridgeConfiguration() {
        setValue(SERVER_TYPE_KEY, DEFAULT_SERVER_TYPE);
        setValue(SERVER_PARAMS_KEY, null);

        setValue(TRANSPORT_TYPE_KEY, TransportType.STD.getCode());
        setValue(TRANSPORT_PARAMS_KEY, null);

        setValue(GENERAL_DEBUG_KEY, false);
        setValue(GENERAL_LOG_PATH_KEY, null);

        setValue(ML_LIBS_SYS_PATH_KEY, new ArrayList<String>());
        setValue(ML_LIBS_DEPS_PYTHON_BIN_KEY, DEFAULT_PYTHON_BIN);
        setValue(ML_LIBS_DEPS_PATH_KEY, new ArrayList<String>());

        setValue(SERVER_ENTRYPOINT_KEY, null);
    }

    /**
     * Reads the stored code string and maps it back through TransportType.get; on a new instance
     * this yields the STD type, since its code is the seeded default.
     */
    public TransportType getTransportType() {
        String transportTypeStr = getValue(TRANSPORT_TYPE_KEY);
        return TransportType.get(transportTypeStr);
    }

    public void setServerType(String serverType) {
        setValue(SERVER_TYPE_KEY, serverType);
    }

    public void setServerParams(Object serverParams) {
        setValue(SERVER_PARAMS_KEY, serverParams);
    }

    public void setTransportType(TransportType transportType) {
        setValue(TRANSPORT_TYPE_KEY, transportType.getCode());
    }

    public void setTransportParams(Object transportParams) {
        setValue(TRANSPORT_PARAMS_KEY, transportParams);
    }

    public void setDebug(boolean debug) {
        setValue(GENERAL_DEBUG_KEY, debug);
    }

    /**
     * Stores the path as a string, or null to clear it, so a null argument is accepted here,
     * unlike the other Path setters, which call toString and throw NullPointerException on null.
     */
    public void setLogPath(Path logPath) {
        if (logPath != null) {
            setValue(GENERAL_LOG_PATH_KEY, logPath.toString());
        } else {
            setValue(GENERAL_LOG_PATH_KEY, null);
        }
    }

    /**
     * Each call appends one more entry under the key rather than replacing earlier ones;
     * duplicates are not filtered here.
     */
    public void addLibsPath(Path libraryPath) {
        addValue(ML_LIBS_SYS_PATH_KEY, libraryPath.toString());
    }

    public void addDepsPath(Path depsPath) {
        addValue(ML_LIBS_DEPS_PATH_KEY, depsPath.toString());
    }

    public void setDepsPythonBin(Path pythonBin) {
        setValue(ML_LIBS_DEPS_PYTHON_BIN_KEY, pythonBin.toString());
    }

    public void setDepsExtractPath(Path extractPath) {
        setValue(ML_LIBS_DEPS_EXTRACT_PATH_KEY, extractPath.toString());
    }

    public void setDepsInstallPath(Path installPath) {
        setValue(ML_LIBS_DEPS_INSTALL_PATH_KEY, installPath.toString());
    }

    /**
     * The entry point is null after construction, and getEntryPoint returns whatever string was
     * last set.
     */
    public void setEntryPoint(String entryPoint) {
        setValue(SERVER_ENTRYPOINT_KEY, entryPoint);
    }

    public String getEntryPoint() {
        return getValue(SERVER_ENTRYPOINT_KEY);
    }
}
