/*
 * Prepares a private Python environment and drives pipeline generation through a long-running
 * Python server. init runs its steps in a fixed order: set up the paths, unpack the single bundled
 * package, pip-install every bundled wheel into a private directory, then start the IPC process.
 * The instance is marked initialized only after all of these succeed, and any IOException becomes
 * an SdkException. generate sends one generate command over that IPC, with data and working paths
 * taken from the unpacked package. The builder's entry point decides whether this class launches
 * the server itself or defers to the base class.
 */
package com.dorsadex.automl.ml.bridge.python.pipeline;

import com.google.common.base.Preconditions;
import com.dorsadex.automl.ml.bridge.python.BasePythonPipelineBridge;
import com.dorsadex.automl.ml.bridge.python.PythonBridgeConfiguration;
import com.dorsadex.automl.ml.bridge.python.commands.pipeline.PythonPipelineGenerateCommand;
import com.dorsadex.automl.ml.bridge.python.ipc.Message;
import com.dorsadex.automl.ml.bridge.python.ipc.ProcessIPC;
import com.dorsadex.automl.ml.bridge.python.ipc.transport.TransportType;
import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;

public class EntryPointPythonPipelineBridge extends BasePythonPipelineBridge {
  protected static final String ERR_NOT_INITIALIZED = "Pipeline is not initialized.";
  protected static final String ERR_ALREADY_INITIALIZED = "Pipeline is already initialized.";
  protected static final String DEPENDENCIES_DIR = "deps";
  protected static final String DEPENDENCIES_DATA_DIR = "data";
  protected static final String PYTHON_DIR = "/python/";
  private static final String DEPS_WHEELS_FOLDER = "/deps/wheels";
  private static final Integer TIMEOUT_FOR_PACKAGE_INSTALLATION = 100;
  private final String entryPoint;

  protected EntryPointPythonPipelineBridge(Builder builder) {
    super(builder);

    this.entryPoint = builder.entryPoint;
  }

  @Override
  public void init() {
    // One init per instance; a failed step leaves the flag false.
    Preconditions.checkState(!isInitialized(), ERR_ALREADY_INITIALIZED);

    try {
      initPaths();
      createPaths();
      // Order matters: unpacking needs the created directories, installWheels reads deps/wheels
      // from the unpacked package, and initIpc puts the wheel install target on PYTHONPATH.
      unpackPackage();
      installWheels();
      initIpc();

      initialized = true;
    } catch (IOException e) {
      throw new SdkException(e);
    }
  }

  @Override
  public void generate() {
    Preconditions.checkState(isInitialized(), ERR_NOT_INITIALIZED);

    // Data path is the extracted directory plus deps/data, e.g. "/x" gives "/x/deps/data".
    PythonPipelineGenerateCommand.builder()
        .ipc(ipc)
        .uid(uid)
        .modelName(modelName)
        .dataPath(pythonExtractedDependenciesDir.resolve(Paths.get(DEPENDENCIES_DIR, DEPENDENCIES_DATA_DIR)).toString())
        .inputPath(inputDir)
        .outputPath(outputDir)
        .trainingSetPath(trainingSetDir)
        .workingDir(pythonWorkingDir.toString())
        .params(params)
        .build()
        .execute();
  }

  private void unpackPackage() throws IOException {
    // Exactly one package resource is required; zero or several are rejected.
    if (pkgResources.size() != 1) {
      throw new SdkException("Wrong number of pkg sources");
    }
    CommonUtils
        .unpackResource(pythonWorkingDir, pkgResources.get(0), getClass());
    // The copied file's path is the working directory plus the resource path with "/python/"
    // replaced by "/", e.g. "/w" and "/python/pkg.zip" give "/w/pkg.zip".
    String pkgPath = pythonWorkingDir + pkgResources.get(0).replace(PYTHON_DIR, "/");
    CommonUtils.unpackFiles(new FileInputStream(pkgPath), pythonExtractedDependenciesDir);
  }

  private void installWheels() {
    Path wheelsPath = Paths.get(pythonExtractedDependenciesDir.toAbsolutePath() + DEPS_WHEELS_FOLDER);
    // Files.list is not recursive and hands every entry to pip; any failure, including an
    // SdkException from one wheel, stops the loop and is wrapped again.
    try (Stream<Path> paths = Files.list(wheelsPath)) {
      paths.forEach(wheelPath -> {
        installWheel(wheelsPath, wheelPath);
      });
    } catch (Exception e) {
      throw new SdkException("Problem with installing wheel package", e);
    }
  }

  private void installWheel(Path wheelsPath, Path wheelPath) {
    try {
      // --no-index with --find-links keeps pip offline and resolving only from the bundled folder,
      // --no-deps installs just this wheel, and --target puts it in the directory that initIpc
      // later adds to PYTHONPATH.
      List<String> args = Arrays
          .asList(pythonBinPath.toString(), "-m", "pip", "install", wheelPath.toString(),
              "--find-links", wheelsPath.toAbsolutePath().toString(),
              "--target", pythonInstalledDependenciesDir.toString(),
              "--no-index", "--no-deps", "--no-cache-dir");

      ProcessBuilder pb = new ProcessBuilder(args);
      Process process = pb.start();
      // Waits up to 100 seconds; a non-zero exit code is reported as an SdkException naming the
      // wheel.
      process.waitFor(TIMEOUT_FOR_PACKAGE_INSTALLATION, TimeUnit.SECONDS);
      int out = process.exitValue();
      if (out != 0) {
        throw new SdkException("There was a problem with installing lib: " + wheelPath);
      }
    } catch (IOException | InterruptedException e) {
      throw new SdkException("Problem with installing wheel package", e);
    }
  }

  @Override
  protected void initIpc() throws IOException {
    PythonBridgeConfiguration bridgeConfiguration = getBridgeConfiguration();

    // A missing or empty entry point falls back to the base class's IPC setup.
    if (StringUtils.isEmpty(bridgeConfiguration.getEntryPoint())) {
      super.initIpc();
    } else {
      // Set before the configuration is written, since getBridgeConfiguration copies this flag
      // into the JSON.
      pythonDebug = System.getenv().containsKey("AUTOML_PYTHON_DEBUG");

      Path serverConfigPath = pythonWorkingDir.resolve("server.json");
      List<String> args = Arrays
          .asList(pythonBinPath.toString(), "-m", bridgeConfiguration.getEntryPoint(), "server", "-cp",
              serverConfigPath.toString());

      TransportType transportType = bridgeConfiguration.getTransportType();

      // Written before launch so the server can read it through its -cp argument at startup.
      CommonUtils.saveToJsonFile(bridgeConfiguration.asMap(), serverConfigPath);

      // The installed-dependencies directory becomes the extra PYTHONPATH, so the server imports
      // the wheels installed above.
      ipc = new ProcessIPC(uid, transportType, args, pythonInstalledDependenciesDir.toAbsolutePath().toString());
      ipc.start();
      ipc.request(new Message(uid, "open")); // wait IPC init
    }
  }

  @Override
  protected PythonBridgeConfiguration getBridgeConfiguration() {
    // Built fresh on each call, so it reflects the current debug flag and Python binary.
    PythonBridgeConfiguration bridgeConfiguration = new PythonBridgeConfiguration();
    bridgeConfiguration.setDebug(pythonDebug);
    bridgeConfiguration.setDepsPythonBin(pythonBinPath);
    bridgeConfiguration.setEntryPoint(entryPoint);
    bridgeConfiguration.setServerType("pipeline");
    return bridgeConfiguration;
  }

  public static Builder builder() {
    return new Builder();
  }

  @SuppressWarnings("unchecked")
  public static class Builder extends BasePythonPipelineBridge.Builder<Builder, EntryPointPythonPipelineBridge> {
    private String entryPoint;

    public Builder entryPoint(String entryPoint) {
      this.entryPoint = entryPoint;
      return this;
    }

    @Override
    public EntryPointPythonPipelineBridge build() {
      return new EntryPointPythonPipelineBridge(this);
    }
  }
}
