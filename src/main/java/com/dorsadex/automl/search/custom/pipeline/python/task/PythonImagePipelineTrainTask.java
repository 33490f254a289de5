/*
 * Runs a Python image-pipeline training step as a workflow task. The nested Descriptor records
 * named parameters, and the @Parameter fields use those same names. init feeds the fields into a
 * GenericPythonImagePipelineBridge builder and then initializes the bridge. execute must come
 * after init: it passes the inherited params to the bridge's fit and then closes the bridge
 * whatever fit did, so a later execute would use a closed bridge unless init runs again.
 * Exceptions raised while closing surface as SdkException.
 */
package com.dorsadex.automl.search.custom.pipeline.python.task;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.dorsadex.automl.ml.bridge.python.image.GenericPythonImagePipelineBridge;
import com.dorsadex.automl.ml.bridge.python.pipeline.PythonPipelineBridge;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.file.Paths;
import java.util.Map;

public class PythonImagePipelineTrainTask extends BaseTask {

  public static final String PARAM_MODEL_NAME = "modelName";
  public static final String PARAM_TRAINING_SET_DIR = "trainingSetDir";
  public static final String PARAM_TRAINING_METADATA_DIR = "trainingMetadataDir";
  public static final String PARAM_TEST_SET_DIR = "testSetDir";
  public static final String PARAM_TEST_METADATA_DIR = "testMetadataDir";
  public static final String PARAM_WORKING_DIR = "workingDir";
  public static final String PARAM_RESOURCES_DIR = "resourcesDir";
  public static final String PARAM_EVAL_METADATA_DIR = "evalMetadataDir";
  public static final String PARAM_EVAL_RESULTS_DIR = "evalResultsDir";
  public static final String PARAM_INPUT_DIR = "inputDir";
  public static final String PARAM_OUTPUT_DIR = "outputDir";
  public static final String PARAM_PKG_RESOURCE = "pkgResource";
  public static final String PARAM_DEPS_RESOURCE = "depsResource";

  @Parameter(PARAM_MODEL_NAME)
  private String modelName;

  @Parameter(PARAM_TRAINING_SET_DIR)
  private String trainingSetDir;

  @Parameter(PARAM_TRAINING_METADATA_DIR)
  private String trainingMetadataDir;

  @Parameter(PARAM_TEST_SET_DIR)
  private String testSetDir;

  @Parameter(PARAM_TEST_METADATA_DIR)
  private String testMetadataDir;

  @Parameter(PARAM_WORKING_DIR)
  private String workingDir;

  @Parameter(PARAM_RESOURCES_DIR)
  private String resourcesDir;

  @Parameter(PARAM_EVAL_METADATA_DIR)
  private String evalMetadataDir;

  @Parameter(PARAM_EVAL_RESULTS_DIR)
  private String evalResultsDir;

  @Parameter(PARAM_INPUT_DIR)
  private String inputDir;

  @Parameter(PARAM_OUTPUT_DIR)
  private String outputDir;

  @Parameter(PARAM_PKG_RESOURCE)
  private String pkgResource;

  @Parameter(PARAM_DEPS_RESOURCE)
  private String depsResource;

  /**
   * Set by init and used by execute, so execute depends on init having run first; protected, so
   * subclasses can reach it.
   */
  protected PythonPipelineBridge bridge;

  @Override
  public void init(Map<String, Object> params) throws Exception {
    super.init(params);

    // The builder reads the @Parameter fields, so it runs after super.init. workingDir is passed
    // twice, once as a Path for the root working directory and once as a plain string, and each
    // resource parameter is wrapped in a one-element list.
    bridge = GenericPythonImagePipelineBridge.builder()
            .rootWorkingDir(Paths.get(workingDir))
            .evalMetadataDir(evalMetadataDir)
            .evalResultsDir(evalResultsDir)
            .trainingSetDir(trainingSetDir)
            .trainingMetadataDir(trainingMetadataDir)
            .testSetDir(testSetDir)
            .testMetadataDir(testMetadataDir)
            .workingDir(workingDir)
            .resourcesDir(resourcesDir)
            .inputDir(inputDir)
            .outputDir(outputDir)
            .modelName(modelName)
            .pkgResources(Lists.newArrayList(pkgResource))
            .depsResources(Lists.newArrayList(depsResource))
            .build();

    initializeBridge();
  }

  /**
   * Package-visible and non-final, so code in this package can call or override the bridge
   * start-up step apart from building the bridge.
   */
  @VisibleForTesting
  void initializeBridge() {
    bridge.init();
  }

  public void execute() {
    try {
      // fit receives the task's inherited params map as a whole rather than the individual fields
      // above.
      bridge.fit(params);
    } finally {
      try {
        bridge.close();
      } catch (SdkException e) {
        throw e;
      } catch (Exception e) {
        throw new SdkException(e);
      }
    }
  }

  /**
   * Fluent builder of this task's parameters: each setter stores one value under its PARAM_
   * constant and returns the descriptor for chaining.
   */
  public static class Descriptor extends TaskDescriptor<PythonImagePipelineTrainTask> {

    public Descriptor() {
      super(PythonImagePipelineTrainTask.class);
    }

    /**
     * Narrows the return type so that chains of setter calls stay typed as Descriptor; the cast
     * holds when super.parameter returns this descriptor.
     */
    @Override
    public Descriptor parameter(String name, Object value) {
      return (Descriptor) super.parameter(name, value);
    }

    public Descriptor modelName(String modelName) {
      return parameter(PARAM_MODEL_NAME, modelName);
    }

    public Descriptor trainingSetDir(String trainingSetDir) {
      return parameter(PARAM_TRAINING_SET_DIR, trainingSetDir);
    }

    public Descriptor trainingMetadataDir(String trainingMetadataDir) {
      return parameter(PARAM_TRAINING_METADATA_DIR, trainingMetadataDir);
    }

    public Descriptor testSetDir(String testSetDir) {
      return parameter(PARAM_TEST_SET_DIR, testSetDir);
    }

    public Descriptor testMetadataDir(String testMetadataDir) {
      return parameter(PARAM_TEST_METADATA_DIR, testMetadataDir);
    }

    public Descriptor workingDir(String workingDir) {
      return parameter(PARAM_WORKING_DIR, workingDir);
    }

    public Descriptor resourcesDir(String resourcesDir) {
      return parameter(PARAM_RESOURCES_DIR, resourcesDir);
    }

    public Descriptor evalMetadataDir(String evalMetadataDir) {
      return parameter(PARAM_EVAL_METADATA_DIR, evalMetadataDir);
    }

    public Descriptor evalResultsDir(String evalResultsDir) {
      return parameter(PARAM_EVAL_RESULTS_DIR, evalResultsDir);
    }

    public Descriptor inputDir(String inputDir) {
      return parameter(PARAM_INPUT_DIR, inputDir);
    }

    public Descriptor outputDir(String outptuDir) {
      return parameter(PARAM_OUTPUT_DIR, outptuDir);
    }

    public Descriptor pkgResource(String pkgResource) {
      return parameter(PARAM_PKG_RESOURCE, pkgResource);
    }

    public Descriptor depsResource(String depsResource) {
      return parameter(PARAM_DEPS_RESOURCE, depsResource);
    }
  }
}
