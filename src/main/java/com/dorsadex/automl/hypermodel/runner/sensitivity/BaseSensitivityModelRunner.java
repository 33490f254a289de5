/*
 * Shared base for sensitivity runners that train one model per experiment and then compute
 * statistics over the experiment outputs. Subclasses pass the model class and the analysis
 * configuration through the constructor and run their experiments. They then call
 * calculateBootstrappingStatistics, which instantiates the model to read its type and dispatches
 * to the classification or IE hook each subclass implements.
 */
package com.dorsadex.automl.hypermodel.runner.sensitivity;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.sdk.run.config.SensitivityAnalysisConfiguration;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

public abstract class BaseSensitivityModelRunner {
  protected static final String EXPERIMENT_DESCRIPTION_FILE_NAME = "description.txt";
  /**
   * This path is relative to each experiment's output folder. Both subclasses copy that
   * experiment's training data here and point the training input directory at it.
   */
  protected static final String EXPERIMENT_TRAINING_SET_FOLDER = "training/input/training-set";

  protected Class<? extends Hypermodel> modelClass;

  protected SensitivityAnalysisConfiguration sensitivityAnalysisConfiguration;

  protected BaseSensitivityModelRunner(Class<? extends Hypermodel> modelClass, SensitivityAnalysisConfiguration sensitivityAnalysisConfiguration) {
    this.modelClass = modelClass;
    this.sensitivityAnalysisConfiguration = sensitivityAnalysisConfiguration;
  }

  protected abstract void calculateClassificationBootstrappingExperimentStatistics() throws IOException;
  protected abstract void calculateIeBootstrappingExperimentStatistics() throws IOException;

  /**
   * Builds a fresh instance through the no-argument constructor on every call. Any reflective
   * failure, including a missing constructor or an exception thrown inside it, surfaces as an
   * SdkException wrapping the cause.
   */
  protected Hypermodel getHypermodel() {
    try {
      return modelClass.getDeclaredConstructor().newInstance();
    } catch (InstantiationException | IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
      throw new SdkException("Hypermodel cannot be instantiated", e);
    }
  }

  /**
   * A model type other than CLASSIFICATION or IE falls through both branches, so no statistics are
   * computed and no error is raised.
   */
  protected void calculateBootstrappingStatistics() throws IOException {
    Hypermodel hypermodel = getHypermodel();
    ModelType modelType = hypermodel.getType();
    if(ModelType.CLASSIFICATION.equals(modelType)) {
      calculateClassificationBootstrappingExperimentStatistics();
    } else if(ModelType.IE.equals(modelType)) {
      calculateIeBootstrappingExperimentStatistics();
    }
  }

  /**
   * Flattens the given fields through getAllChildren and returns the codes of that flattened list.
   */
  protected List<String> getFieldCodes(List<FieldInfo> fields) {
    List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);
    return FieldInfoUtils.getAllFieldCodes(childFields);
  }
}
