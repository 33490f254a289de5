/*
 * Serves as the entry point for running a hypermodel, with one run overload per configuration
 * type. Local training goes either to sensitivity analysis or to plain local training, depending
 * on whether the parameters contain sensitivityAnalysisType. Local execution picks a processing
 * runner from the model's type. Cluster training finds the built lib directory, uploads the
 * dataset, worker jar, yml configs and a model description over SSH, and opens permissions on the
 * remote working dirs. It then starts a dev-mode training through the AutoML API and polls until
 * the state leaves IN_PROGRESS. The lib directory is resolved before any upload because both the
 * worker and the description are read from it.
 */
package com.dorsadex.automl.hypermodel.runner;

import com.dorsadex.automl.hypermodel.runner.processing.BaseProcessingRunner;
import com.dorsadex.automl.hypermodel.runner.processing.ClassificationProcessingRunner;
import com.dorsadex.automl.hypermodel.runner.processing.IeProcessingRunner;
import com.dorsadex.automl.hypermodel.runner.processing.ImageProcessingRunner;
import com.dorsadex.automl.hypermodel.util.LoggingUtils;
import com.dorsadex.automl.hypermodel.util.SshProperties;
import com.dorsadex.automl.hypermodel.util.SshUploader;
import com.dorsadex.ml.Version;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.hypermodel.HypermodelArtifactBuilder;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.automl.AutoMlApiClient;
import com.dorsadex.spa.automl.AutoMlApiClientFactory;
import com.dorsadex.spa.automl.model.request.TrainingRequest;
import com.dorsadex.spa.automl.model.response.TrainingDetails;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;
import com.dorsadex.vds.sdk.run.config.ClusterTrainingConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalExecutionConfiguration;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelRunner {

  private static final Logger logger = LoggerFactory.getLogger(ModelRunner.class);

  /**
   * Octal literal: read, write and execute for owner, group and others.
   */
  private static final int CHMOD_FULL_PERMISSION = 0777;
  private static final String HYPERMODEL_DIR = ".hypermodel";
  private static final String DEPLOY_DIR = "deploy";

  public ModelRunner() {
  }

  public void run(Class<? extends Hypermodel> modelClass, LocalTrainingConfiguration configuration) throws Exception {
    // Only the key's presence is checked here; its value is read later by the sensitivity runner.
    boolean sensitivityAnalysisEnabled = configuration.getParameters().containsKey("sensitivityAnalysisType");
    if (sensitivityAnalysisEnabled) {
      new SensitivityAnalysisModelRunner().run(modelClass, configuration);
    } else {
      new LocalTrainingModelRunner().run(modelClass, configuration);
    }
  }

  public void run(Class<? extends Hypermodel> modelClass, LocalExecutionConfiguration configuration) throws Exception {
    LoggingUtils.configureLogging(getClass());
    Hypermodel hypermodel = modelClass.getDeclaredConstructor().newInstance();
    BaseProcessingRunner runner = null;
    // IMAGE_PROCESSING and IE get dedicated runners; every other model type is run by the
    // classification runner.
    switch (hypermodel.getType()) {
      case IMAGE_PROCESSING:
        runner = new ImageProcessingRunner();
        break;
      case IE:
        runner = new IeProcessingRunner();
        break;
      default:
        runner = new ClassificationProcessingRunner();
        break;
    }
    runner.run(hypermodel, configuration);
    logger.info("Model execution completed!");
  }

  public void run(Class<? extends Hypermodel> modelClass, ClusterTrainingConfiguration configuration) throws Exception {
    LoggingUtils.configureLogging(getClass());

    SshUploader sshUploader = new SshUploader(SshProperties.builder()
            .setHost(configuration.getSshHost())
            .port(configuration.getSshPort())
            .username(configuration.getSshUsername())
            .sshKey(configuration.getSshKey())
            .sshKeyPassphrase(configuration.getSshKeyPassphrase())
            .build());

    Hypermodel hypermodel = modelClass.getDeclaredConstructor().newInstance();

    // E.g. code "ner" and version "1.2-SNAPSHOT" give "ner-1.2-snapshot", and with id "run1" the
    // gav becomes "dev.automl:run1:ner-1.2-snapshot".
    String codeVersion = String.join("-", hypermodel.getCode(), hypermodel.getVersion().toLowerCase());
    String gav = String.join(":", "dev.automl", configuration.getId(), codeVersion);

    // Resolved before any upload, so a missing build output fails before anything is sent to the
    // remote host.
    Path libPath = findLibDir(hypermodel);

    uploadDatasetToAutoMlServices(sshUploader, configuration);

    uploadWorker(sshUploader, configuration, gav, libPath);

    uploadModelDescription(sshUploader, hypermodel, configuration, gav, libPath);

    //try to reset permissions after dataset, files, folders upload
    sshUploader.chmod(configuration.getWorkingDir(), CHMOD_FULL_PERMISSION);
    sshUploader.chmod(configuration.getWorkingDir() + "/input", CHMOD_FULL_PERMISSION);

    AutoMlApiClient autoMlApiClient =
            AutoMlApiClientFactory.create(configuration.getEndpoint());

    // The same correlation id is used to start the training and for every later status poll.
    UUID correlationId = UUID.randomUUID();
    sendTrainingRequestDevMode(autoMlApiClient, correlationId, modelClass, configuration);

    waitForTrainingFinish(autoMlApiClient, correlationId, configuration);
  }

  private void uploadModelDescription(
          SshUploader sshUploader,
          Hypermodel hypermodel,
          ClusterTrainingConfiguration configuration,
          String gav,
          Path libPath)
          throws IOException {
    // The temp file is only marked for deletion after the upload, so it stays on disk until the
    // JVM exits.
    File descriptionFile = File.createTempFile("model-description", ".tmp");
    File artifactFolder = libPath.toFile();
    Map<String, Object> modelDescription = HypermodelArtifactBuilder
            .createModelDescriptor(artifactFolder.toPath(), hypermodel, gav);
    FileUtils.writeStringToFile(descriptionFile, GsonUtils.GSON.toJson(modelDescription), StandardCharsets.UTF_8);
    sshUploader.uploadFile(descriptionFile.getAbsolutePath(), configuration.getWorkingDir() + "/config/model.description");
    descriptionFile.deleteOnExit();
  }

  private void uploadDatasetToAutoMlServices(SshUploader sshUploader, ClusterTrainingConfiguration configuration) throws IOException {
    // A null input dir skips the dataset upload instead of failing.
    if (configuration.getInputDir() != null) {
      logger.info("Start upload data-set");
      sshUploader.uploadDir(configuration.getInputDir().toString(), configuration.getWorkingDir() + "/input/training-set/");
    } else {
      logger.info("Input dir is empty. Skip upload data-set");
    }
  }

  private void uploadWorker(
          SshUploader sshUploader,
          ClusterTrainingConfiguration configuration,
          String gav,
          Path libPath)
          throws IOException {
    logger.info("Start upload worker");

    // Colons become path separators, e.g. gav "dev.automl:run1:ner-1.2-snapshot" gives
    // sharedWorkerDir + "/dev.automl/run1/ner-1.2-snapshot/".
    String autoMlPath = configuration.getSharedWorkerDir() + "/" + gav.replace(":", "/") + "/";
    // The jar found in the lib dir is stored remotely under the fixed name worker.jar.
    sshUploader.uploadFile(libPath.resolve("vds-hypermodel-app.jar").toString(), autoMlPath + "worker.jar");

    logger.info("Worker uploaded");

    // Only yml files directly in the lib dir's parent are collected, not subfolders, and each is
    // uploaded into the same remote worker directory.
    Collection<File> configs = org.apache.commons.io.FileUtils.listFiles(libPath.getParent().toFile(), new String[]{"yml"}, false);
    for (File cfg : configs) {
      sshUploader.uploadFile(cfg.getPath(), autoMlPath);
    }
  }

  private Path findLibDir(Hypermodel hypermodel) {
    final Path currentDir = Paths.get(".").toAbsolutePath().normalize();
    Path hypermodelDir = resolveHyperModelDir(currentDir);
    return resolveLibDir(hypermodelDir, hypermodel);
  }

  /**
   * Candidates are checked in order (./.hypermodel, ../.hypermodel, ./deploy) and the first
   * existing directory wins.
   */
  private Path resolveHyperModelDir(Path currentDir) {
    final Path currenLevelHmLib = currentDir.resolve(HYPERMODEL_DIR);
    if (Files.exists(currenLevelHmLib) && Files.isDirectory(currenLevelHmLib)) {
      return currenLevelHmLib;
    }

    final Path parentHypermodelDir = currentDir.getParent().resolve(HYPERMODEL_DIR);
    if (Files.exists(parentHypermodelDir) && Files.isDirectory(parentHypermodelDir)) {
      return parentHypermodelDir;
    }

    final Path currenLevelDeployLib = currentDir.resolve(DEPLOY_DIR);
    if (Files.exists(currenLevelDeployLib) && Files.isDirectory(currenLevelDeployLib)) {
      return currenLevelDeployLib;
    }

    throw new IllegalStateException("Can't find '" + HYPERMODEL_DIR + "' or '" + DEPLOY_DIR + "' dir. Please check that project was built completely.");
  }

  private Path resolveLibDir(Path hypermodelDir, Hypermodel hypermodel) {
    // A plain lib folder takes precedence over the code/version/lib layout.
    final Path libDir = hypermodelDir.resolve("lib");
    if (Files.exists(libDir) && Files.isDirectory(libDir)) {
      return libDir;
    }

    try {
      final Path modeCodePath = hypermodelDir.resolve(hypermodel.getCode())
              .resolve(hypermodel.getVersion())
              .resolve("lib");
      if (Files.exists(modeCodePath) && Files.isDirectory(modeCodePath)) {
        return modeCodePath;
      }
    } catch (Exception ignore) {
    }

    throw new IllegalStateException("Can't find 'lib' dir under " + hypermodelDir + ". Please check that project was built completely.");
  }

  private void sendTrainingRequestDevMode(AutoMlApiClient client, UUID correlationId, Class<? extends Hypermodel> modelClass, ClusterTrainingConfiguration configuration) {
    // The model class must carry ModelDescription; the artifact id joins its code with
    // Version.getVersion(), e.g. "ner:1.2-snapshot".
    ModelDescription descr = modelClass.getAnnotation(ModelDescription.class);
    TrainingRequest trainingRequest = new TrainingRequest()
        .setArtifactId(descr.code() + ":" + Version.getVersion().toLowerCase())
        .setId(configuration.getId())
        .addParameter("dev.mode", "true")
        .addParameter("executionProfile", ExecutionProfile.DEBUG.name());
    // Fields are sent as plain JSON only when set; unlike the local IE path they are not wrapped
    // first.
    if (configuration.getFields() != null) {
      trainingRequest.addParameter("fields", GsonUtils.GSON.toJson(configuration.getFields()));
    }
    client.startTraining(correlationId, trainingRequest);
  }

  private void waitForTrainingFinish(AutoMlApiClient client, UUID correlationId, ClusterTrainingConfiguration configuration) throws InterruptedException {
    logger.info("Wait for training finish...");
    String url = configuration.getEndpoint() + "/v1/trainings/" + configuration.getId();
    logger.info("It's possible to check training status manually {}", url);
    // Polls once a minute with no limit on attempts; any state other than IN_PROGRESS ends the
    // wait and is only logged.
    while (true) {
      TrainingDetails trainingDetails = client.getTrainingStatus(correlationId, configuration.getId());
      if (!trainingDetails.getTrainingStatus().getState().equals("IN_PROGRESS")) {
        logger.info("Training completed {}", trainingDetails);
        return;
      }
      Thread.sleep(60_000);
    }


  }
}
