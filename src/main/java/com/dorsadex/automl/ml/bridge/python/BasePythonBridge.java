/*
 * Runs a separate python process and talks to it through ProcessIPC, keyed by a random uid. init
 * must come first and works in a fixed order: it picks directories (a temp root when none was
 * given), creates them, hands each resource name to CommonUtils.unpackResource under the python
 * working directory, writes server.json from getBridgeConfiguration, starts the process in server
 * mode and sends "open". close sends "close", stops the process and deletes the python working
 * directory, plus the root when init created it as a temp dir. Subclasses override
 * getBridgeConfiguration to add their own settings to server.json.
 */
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

public abstract class BasePythonBridge {

    private static final String CONFIG_FILE_NAME = "server.json";
    private static final Logger logger = LoggerFactory.getLogger(BasePythonBridge.class);
    private static final String PYTHON_DIR = "python";
    private static final String PYTHON_LIBS_DIR = "libs";
    private static final String PYTHON_LIBS_DEPS_EXTRACTED_DIR = "deps.extracted";
    private static final String PYTHON_LIBS_DEPS_INSTALLED_DIR = "deps.installed";
    private static final String DEFAULT_PYTHON_BIN = "python";
    private static final String RESOURCE_BRIDGE_PACKAGE = "/python/bridge.pyz";
    private static final String RESOURCE_BRIDGE_DEPENDENCIES = "/python/bridge-deps.tar";
    private static final String ENV_PYTHON_BIN = "AUTOML_PYTHON_BIN";
    private static final String ENV_PYTHON_BRIDGE = "AUTOML_PYTHON_BRIDGE";
    private static final String ENV_PYTHON_DEBUG = "AUTOML_PYTHON_DEBUG";
    private static final String TEMP_PREFIX = "AUTOML_PYTHON_";

    /**
     * Fixed for the object's lifetime; it is sent with every message and names this bridge in the
     * logs.
     */
    protected final String uid = UUID.randomUUID().toString();
    protected Path rootWorkingDir;
    protected Path pythonWorkingDir;
    protected String modelName;
    protected List<String> pkgResources;
    protected List<String> depsResources;
    protected ProcessIPC ipc;
    protected List<Path> packages = new ArrayList<>();
    protected List<Path> dependencies = new ArrayList<>();
    protected Path pythonExtractedDependenciesDir;

    /**
     * Becomes true only after all four init steps succeed; close sets it back to false.
     */
    protected boolean initialized;
    /**
     * Once set, it makes any later close skip the "close" request while the directories are still
     * deleted again.
     */
    private boolean closed;
    protected Path pythonBinPath;
    private Path pythonLibrariesDir;
    protected Path pythonInstalledDependenciesDir;
    private Path bridgePackagePath;
    protected boolean pythonDebug;
    private boolean deleteRootWorkingDirOnClose;

    /**
     * A null rootWorkingDir is allowed here; initPaths then replaces it with a temp directory.
     */
    protected BasePythonBridge(Builder builder) {
        this.rootWorkingDir = builder.rootWorkingDir;
        this.modelName = builder.modelName;
        this.pkgResources = builder.pkgResources;
        this.depsResources = builder.depsResources;
    }

    /**
     * B is the concrete builder type, so the unchecked casts let chained setters return the
     * subclass builder. Both resource lists start empty, and a null passed in is skipped by
     * initResources.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder, T extends BasePythonBridge> {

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

    /**
     * Resources must be unpacked before initIpc, because the configuration it writes lists the
     * unpacked paths. An IOException becomes an SdkException and leaves initialized false.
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
     * The deletion in finally runs on every call, even when the process was already stopped. If
     * init never ran, pythonWorkingDir is null and the failure is only logged by deleteDir.
     */
    public void close() {
        try {
            if (!closed && ipc != null && ipc.isAlive()) {
                ipc.request(new Message(uid, "close"));
                ipc.stop();
            } else {
                logger.warn("Already stopped IPC: uid: {}.", uid);
            }
        } finally {
            initialized = false;
            closed = true;

            deleteDir(pythonWorkingDir);
            if (deleteRootWorkingDirOnClose) {
                deleteDir(rootWorkingDir);
            }
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    protected void initPaths() throws IOException {
        if (rootWorkingDir == null) {
            rootWorkingDir = Files.createTempDirectory(TEMP_PREFIX);
            deleteRootWorkingDirOnClose = true;
        }

        // Layout example: root /tmp/AUTOML_PYTHON_x gives python dir /tmp/AUTOML_PYTHON_x/python,
        // libs under python/libs, and deps.extracted and deps.installed under libs.
        pythonBinPath = Paths.get(System.getenv().getOrDefault(ENV_PYTHON_BIN, DEFAULT_PYTHON_BIN));
        pythonWorkingDir = rootWorkingDir.resolve(BasePythonBridge.PYTHON_DIR);
        pythonLibrariesDir = pythonWorkingDir.resolve(BasePythonBridge.PYTHON_LIBS_DIR);
        pythonExtractedDependenciesDir = pythonLibrariesDir.resolve(BasePythonBridge.PYTHON_LIBS_DEPS_EXTRACTED_DIR);
        pythonInstalledDependenciesDir = pythonLibrariesDir.resolve(BasePythonBridge.PYTHON_LIBS_DEPS_INSTALLED_DIR);

        String bridgeEnv;
        // A path set in AUTOML_PYTHON_BRIDGE replaces the bundled bridge.pyz, and initResources
        // then skips unpacking it.
        if ((bridgeEnv = System.getenv(ENV_PYTHON_BRIDGE)) != null) {
            bridgePackagePath = Paths.get(bridgeEnv);
        }
    }

    protected void createPaths() throws IOException {
        // createDirectories also succeeds when the directory already exists, so a caller-supplied
        // root may hold content.
        rootWorkingDir = Files.createDirectories(rootWorkingDir);
        pythonWorkingDir = Files.createDirectories(pythonWorkingDir);
        pythonLibrariesDir = Files.createDirectories(pythonLibrariesDir);
        pythonExtractedDependenciesDir = Files.createDirectories(pythonExtractedDependenciesDir);
        pythonInstalledDependenciesDir = Files.createDirectories(pythonInstalledDependenciesDir);
    }

    protected void initResources() {
        if (pkgResources != null) {
            pkgResources.forEach(name -> packages.add(CommonUtils.unpackResource(pythonWorkingDir,
                    name, getClass())));
        }
        if (depsResources != null) {
            depsResources.forEach(name -> dependencies.add(CommonUtils.unpackResource(pythonWorkingDir,
                    name, getClass())));
        }

        // The bridge's own dependency archive is always added after any caller-supplied
        // dependencies.
        dependencies.add(CommonUtils.unpackResource(pythonWorkingDir,
                RESOURCE_BRIDGE_DEPENDENCIES, BasePythonBridge.class));
        if (bridgePackagePath == null) {
            bridgePackagePath = CommonUtils.unpackResource(pythonWorkingDir,
                    RESOURCE_BRIDGE_PACKAGE, BasePythonBridge.class);
        }
    }

    protected void initIpc() throws IOException {
        // The variable's presence alone turns debug on, whatever its value.
        pythonDebug = System.getenv().containsKey(ENV_PYTHON_DEBUG);

        Path configPath = this.pythonWorkingDir.resolve(CONFIG_FILE_NAME);

        // Example command: python /root/python/bridge.pyz server -cp /root/python/server.json.
        List<String> processArgs = Arrays.asList(pythonBinPath.toString(), bridgePackagePath.toString(),
                "server", "-cp", configPath.toString());
        PythonBridgeConfiguration configuration = getBridgeConfiguration();
        TransportType transportType = configuration.getTransportType();
        // The config file is written before start so the process can read it at launch.
        CommonUtils.saveToJsonFile(configuration.asMap(), configPath);
        this.ipc = new ProcessIPC(uid, transportType, processArgs);

        this.ipc.start();
        this.ipc.request(new Message(uid, "open"));
    }

    /**
     * Reads pythonDebug and the unpacked paths, so it gives complete values only when called from
     * initIpc.
     */
    protected PythonBridgeConfiguration getBridgeConfiguration() {
        PythonBridgeConfiguration configuration = new PythonBridgeConfiguration();
        configuration.setDebug(pythonDebug);

        configuration.setDepsPythonBin(pythonBinPath);
        configuration.setDepsExtractPath(pythonExtractedDependenciesDir);
        configuration.setDepsInstallPath(pythonInstalledDependenciesDir);

        for (Path path : this.packages) {
            configuration.addLibsPath(path);
        }
        for (Path path : this.dependencies) {
            configuration.addDepsPath(path);
        }

        return configuration;
    }

    /**
     * Every failure is caught and logged, so cleanup never throws out of close.
     */
    private void deleteDir(Path path) {
        try {
            logger.info("Delete dir for python model ({}): {}", uid, path);
            FileUtils.deleteDirectory(path.toFile());
        } catch (Exception e) {
            logger.warn("Failed to delete dir for python model ({}): {}: {}", uid, path, e.getMessage());
        }
    }
}
