package com.dorsadex.automl.ml.bridge.python;

import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the Python bridge server as a child process and talks to it over IPC. Call init() once
 * before use and close() when done.
 */
public abstract class BasePythonBridge {

    private static final Logger logger = LoggerFactory.getLogger(BasePythonBridge.class);

    private static final String DEFAULT_PYTHON_BIN = "python";
    private static final String RESOURCE_BRIDGE_PACKAGE = "/python/bridge.pyz";
    private static final String RESOURCE_BRIDGE_DEPENDENCIES = "/python/bridge-deps.tar";
    private static final String CONFIG_FILE_NAME = "server.json";

    private static final String ENV_PYTHON_BIN = "AUTOML_PYTHON_BIN";
    private static final String ENV_PYTHON_BRIDGE = "AUTOML_PYTHON_BRIDGE";
    private static final String ENV_PYTHON_DEBUG = "AUTOML_PYTHON_DEBUG";
    private static final String TEMP_PREFIX = "AUTOML_PYTHON_";

    protected final String uid = UUID.randomUUID().toString(); //unique bridge identifier

    protected Path rootWorkingDir; //main working dir for python models
    protected Path pythonWorkingDir; //python working dir for a model instance
    protected String modelName;
    protected List<String> pkgResources; //resources paths to python packages
    protected List<String> depsResources; //resources paths to dependencies packages

    protected ProcessIPC ipc; //IPC with server process

    protected List<Path> packages = new ArrayList<>(); //unpacked packages to include into libs path
    protected List<Path> dependencies = new ArrayList<>(); //unpacked dependencies for extract step

    //python os environment
    private Path pythonBinPath; //path to the python executable file
    private Path pythonLibrariesDir; //root directory for python libraries (inner)
    private Path pythonExtractedDependenciesDir; //directory for temporary extracted model dependencies (inner)
    private Path pythonInstalledDependenciesDir; //directory for installed dependencies (inner)
    private Path bridgePackagePath; //python bridge package

    //flags
    private boolean initialized;
    private boolean pythonDebug;

    private boolean deleteRootWorkingDirOnClose; //flag for deleting root working dir on close

    /**
     * The builder's resource lists default to empty; null lists are also accepted and skipped when
     * unpacking.
     */
    protected BasePythonBridge(Builder builder) {
        //set parameters for init
        this.rootWorkingDir = builder.rootWorkingDir;
        this.modelName = builder.modelName;
        this.pkgResources = builder.pkgResources;
        this.depsResources = builder.depsResources;
    }

    /**
     * Order matters: initPaths resolves the paths that createPaths creates, resources are unpacked
     * into the created dirs, and initIpc needs the bridge package and unpacked paths. initialized
     * is set only after all steps succeed, so after a failed init close() does nothing.
     */
    public void init() {
        try {
            initPaths();
            createPaths();
            initResources();
            initIpc();
            initialized = true;
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * The "close" request goes before stopping the process. If it throws, the finally block still
     * clears initialized and deletes a temp root, so a second close() is a no-op.
     */
    public void close() {
        if (initialized) {
            try {
                if (ipc.isAlive()) {
                    ipc.request(new Message(uid, "close"));
                    ipc.stop();
                } else {
                    logger.warn("Already stopped IPC: uid: {}.", uid);
                }
            } catch (IOException e) {
                throw new SdkException(e);
            } finally {
                initialized = false;
                if (deleteRootWorkingDirOnClose) {
                    deleteRootWorkingDir();
                }
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Resolves working paths (creating a temporary root dir if none is set) and reads environment settings
     *
     * @throws IOException if the temporary root dir cannot be created
     */
    protected void initPaths() throws IOException {
        // Only a temp root created here is deleted on close; a caller-supplied root is kept.
        if (rootWorkingDir == null) {
            rootWorkingDir = Files.createTempDirectory(TEMP_PREFIX);
            deleteRootWorkingDirOnClose = true;
        }

        // Without AUTOML_PYTHON_BIN the bare name "python" is used.
        pythonBinPath = Paths.get(System.getenv().getOrDefault(ENV_PYTHON_BIN, DEFAULT_PYTHON_BIN));

        // Layout: <root>/python/libs/deps.extracted and <root>/python/libs/deps.installed.
        pythonWorkingDir = rootWorkingDir.resolve("python");
        pythonLibrariesDir = pythonWorkingDir.resolve("libs");
        pythonExtractedDependenciesDir = pythonLibrariesDir.resolve("deps.extracted");
        pythonInstalledDependenciesDir = pythonLibrariesDir.resolve("deps.installed");

        //bridge package path may be overridden by environment variable
        String bridgePath = System.getenv(ENV_PYTHON_BRIDGE);
        // When set, initResources does not unpack the bundled bridge.pyz.
        if (bridgePath != null) {
            bridgePackagePath = Paths.get(bridgePath);
        }
    }

    /**
     * Creates working directories
     *
     * @throws IOException if a directory cannot be created
     */
    protected void createPaths() throws IOException {
        // createDirectories does not fail on existing dirs, so a reused root is fine.
        rootWorkingDir = Files.createDirectories(rootWorkingDir);
        pythonWorkingDir = Files.createDirectories(pythonWorkingDir);
        pythonLibrariesDir = Files.createDirectories(pythonLibrariesDir);
        pythonExtractedDependenciesDir = Files.createDirectories(pythonExtractedDependenciesDir);
        pythonInstalledDependenciesDir = Files.createDirectories(pythonInstalledDependenciesDir);
    }

    /**
     * Unpacks packages and dependencies from resources
     */
    protected void initResources() {
        // Model resources are looked up relative to the concrete subclass, while bridge resources
        // use BasePythonBridge, so each is found next to its own class.
        if (pkgResources != null) {
            for (String resource : pkgResources) {
                packages.add(CommonUtils.unpackResource(pythonWorkingDir, resource, getClass()));
            }
        }

        if (depsResources != null) {
            for (String resource : depsResources) {
                dependencies.add(CommonUtils.unpackResource(pythonWorkingDir, resource, getClass()));
            }
        }

        //add general bridge deps as dependency for unpacking it along with model deps
        dependencies.add(CommonUtils.unpackResource(pythonWorkingDir, RESOURCE_BRIDGE_DEPENDENCIES, BasePythonBridge.class));

        //detect python bridge, in case is not set as environment variable
        if (bridgePackagePath == null) {
            bridgePackagePath = CommonUtils.unpackResource(pythonWorkingDir, RESOURCE_BRIDGE_PACKAGE, BasePythonBridge.class);
        }
    }

    /**
     * Makes configuration for IPC server, runs it, makes "open" request
     *
     * @throws IOException if error occurs for IPC
     */
    protected void initIpc() throws IOException {
        // Only the variable's presence counts; any value, even "0", turns debug on.
        pythonDebug = System.getenv().containsKey(ENV_PYTHON_DEBUG);
        Path serverConfigPath = pythonWorkingDir.resolve(CONFIG_FILE_NAME);

        List<String> command = Arrays.asList(
                pythonBinPath.toString(),
                bridgePackagePath.toString(),
                "server",
                "-cp", serverConfigPath.toString()
        );

        // Must follow the pythonDebug assignment, which getBridgeConfiguration reads.
        PythonBridgeConfiguration bridgeConfiguration = getBridgeConfiguration();
        TransportType transportType = bridgeConfiguration.getTransportType();

        //dump IPC server config
        CommonUtils.saveToJsonFile(bridgeConfiguration.asMap(), serverConfigPath);

        // The config file is saved before the process starts, since the command passes its path.
        ipc = new ProcessIPC(uid, transportType, command);
        ipc.start();
        // "open" is sent only after the server process is started.
        ipc.request(new Message(uid, "open"));
    }

    /**
     * Creates base configuration for IPC server
     *
     * @return PythonBridgeConfiguration bridge configuration
     */
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        //build Python bridge configuration
        PythonBridgeConfiguration configuration = new PythonBridgeConfiguration();
        // Subclasses may override and extend this; the transport type it returns is the one
        // initIpc uses.
        configuration.setDebug(pythonDebug);
        configuration.setDepsPythonBin(pythonBinPath);
        configuration.setDepsExtractPath(pythonExtractedDependenciesDir);
        configuration.setDepsInstallPath(pythonInstalledDependenciesDir);

        // Packages go to the libs path and dependencies to the deps path in unpack order, so the
        // bridge's own dependencies come last.
        for (Path pkg : packages) {
            configuration.addLibsPath(pkg);
        }

        for (Path dep : dependencies) {
            configuration.addDepsPath(dep);
        }

        return configuration;
    }

    /**
     * Deletes root working directory, logging a warning on failure
     */
    private void deleteRootWorkingDir() {
        // Failures are only logged, so close() does not throw from its finally block.
        try {
            logger.info("Delete root working dir for python model ({}): {}", uid, rootWorkingDir);
            FileUtils.deleteDirectory(rootWorkingDir.toFile());
        } catch (Exception e) {
            logger.warn("Failed to delete root working dir for python model ({}): {}: {}", uid, rootWorkingDir, e.getMessage());
        }
    }

    /**
     * B is the concrete builder type; setters cast this to B so chained calls keep the subclass
     * builder.
     */
    public static abstract class Builder<B extends Builder, T extends BasePythonBridge> {
        private Path rootWorkingDir;
        private String modelName;
        private List<String> pkgResources = new ArrayList<>();
        private List<String> depsResources = new ArrayList<>();

        public B rootWorkingDir(Path rootWorkingDir) {
            this.rootWorkingDir = rootWorkingDir;
            return (B) this;
        }

        public B modelName(String modelName) {
            this.modelName = modelName;
            return (B) this;
        }

        public B pkgResources(List<String> pkgResources) {
            this.pkgResources = pkgResources;
            return (B) this;
        }

        public B depsResources(List<String> depsResources) {
            this.depsResources = depsResources;
            return (B) this;
        }

        public abstract T build();
    }
}
