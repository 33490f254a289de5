/*
 * Builds the settings for the Python IPC server as a nested map, seeding every key with a default
 * in the constructor so later setters only overwrite values. Setters turn Path and TransportType
 * arguments into strings before storing them, and getTransportType maps the stored code back to
 * the enum. The two list-valued keys are seeded with mutable lists so addLibsPath and addDepsPath
 * can append to them.
 */
package com.dorsadex.automl.ml.bridge.python;

import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;

import java.nio.file.Path;
import java.util.ArrayList;

public class PythonBridgeConfiguration extends BaseConfiguration {

    private static final String DEFAULT_SERVER_TYPE = "generic";
    private static final String DEFAULT_PYTHON_BIN = "python";
    private static final int DEFAULT_IPC_SEQ_ERRORS_THRESHOLD = 10;

    private static final String SERVER_TYPE_KEY = "server:type";
    private static final String SERVER_PARAMS_KEY = "server:params";

    private static final String IPC_SEQ_ERRS_THRESHOLD_KEY = "ipc:seq_errs_threshold";

    private static final String TRANSPORT_TYPE_KEY = "transport:type";
    private static final String TRANSPORT_PARAMS_KEY = "transport:params";

    private static final String GENERAL_DEBUG_KEY = "general:debug";
    private static final String GENERAL_LOG_PATH_KEY = "general:log_path";

    /**
     * The dot is not the delimiter, so this key splits into ["ml.libs", "sys.path"], giving a
     * section named ml.libs that holds sys.path.
     */
    private static final String ML_LIBS_SYS_PATH_KEY = "ml.libs:sys.path";
    private static final String ML_LIBS_DEPS_PYTHON_BIN_KEY = "ml.libs:deps:python_bin";
    private static final String ML_LIBS_DEPS_PATH_KEY = "ml.libs:deps:path";
    private static final String ML_LIBS_DEPS_EXTRACT_PATH_KEY = "ml.libs:deps:extract_path";
    private static final String ML_LIBS_DEPS_INSTALL_PATH_KEY = "ml.libs:deps:install_path";

    public PythonBridgeConfiguration() {
        //server settings
        setValue(SERVER_TYPE_KEY, DEFAULT_SERVER_TYPE);
        // Keys with no default are set to null rather than left out.
        setValue(SERVER_PARAMS_KEY, null);

        //IPC settings
        setValue(IPC_SEQ_ERRS_THRESHOLD_KEY, DEFAULT_IPC_SEQ_ERRORS_THRESHOLD);

        //transport settings
        setValue(TRANSPORT_TYPE_KEY, TransportType.STD.getCode());
        setValue(TRANSPORT_PARAMS_KEY, null);

        //debug settings
        setValue(GENERAL_DEBUG_KEY, false);
        setValue(GENERAL_LOG_PATH_KEY, null);

        //libs paths settings
        setValue(ML_LIBS_SYS_PATH_KEY, new ArrayList<>());

        //dependencies settings
        setValue(ML_LIBS_DEPS_PYTHON_BIN_KEY, DEFAULT_PYTHON_BIN);
        setValue(ML_LIBS_DEPS_PATH_KEY, new ArrayList<>());
    }

    public TransportType getTransportType() {
        // The cast assumes the transport key holds a String code, as the constructor and
        // setTransportType store.
        return TransportType.get((String) getValue(TRANSPORT_TYPE_KEY));
    }

    public void setServerType(String serverType) {
        setValue(SERVER_TYPE_KEY, serverType);
    }

    public void setServerParams(Object serverParams) {
        setValue(SERVER_PARAMS_KEY, serverParams);
    }

    public void setIpcSeqErrsThreshold(int thresholdSize) {
        setValue(IPC_SEQ_ERRS_THRESHOLD_KEY, thresholdSize);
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
     * Unlike the other Path setters, a null argument is accepted and stores null.
     */
    public void setLogPath(Path logPath) {
        if (logPath != null) {
            setValue(GENERAL_LOG_PATH_KEY, logPath.toString());
        } else {
            setValue(GENERAL_LOG_PATH_KEY, null);
        }
    }

    /**
     * Each call appends one more entry, in call order, without removing duplicates.
     */
    public void addLibsPath(Path libsPath) {
        addValue(ML_LIBS_SYS_PATH_KEY, libsPath.toString());
    }

    public void addDepsPath(Path libDepsPath) {
        addValue(ML_LIBS_DEPS_PATH_KEY, libDepsPath.toString());
    }

    /**
     * A null argument throws NullPointerException from toString, as in the two path setters below.
     */
    public void setDepsPythonBin(Path depsPythonBin) {
        setValue(ML_LIBS_DEPS_PYTHON_BIN_KEY, depsPythonBin.toString());
    }

    public void setDepsExtractPath(Path depsExtractPath) {
        setValue(ML_LIBS_DEPS_EXTRACT_PATH_KEY, depsExtractPath.toString());
    }

    public void setDepsInstallPath(Path depsInstallPath) {
        setValue(ML_LIBS_DEPS_INSTALL_PATH_KEY, depsInstallPath.toString());
    }
}
