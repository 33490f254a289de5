/*
 * Base for workflow composers. init stores the caller's parameter map and fills per-job cluster
 * settings from three sources in sequence. Subclasses then use withConfig for job settings, expr
 * for expression placeholders, and getHypermodel to load the model class named in the parameters.
 */
package com.dorsadex.nlp.uima.workflow.composer;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.composer.util.ComposerUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseWorkflowComposer implements IWorkflowComposer {
  private static final Logger logger = LoggerFactory.getLogger(BaseWorkflowComposer.class);
  private static final ClusterJobParams DEFAULT_JOB_PARAMS = new ClusterJobParams();

  protected Map<String, ClusterJobParams> clusterJobConfigsMap = new HashMap<>();
  protected Map<String, Object> params = new HashMap<>();

  /**
   * Must run before withConfig, since the settings map is empty until then. The given map is kept
   * by reference rather than copied here.
   */
  public BaseWorkflowComposer init(Map<String, Object> params) {
    this.params = params;
    initClusterJobsConfig();
    return this;
  }

  /**
   * For example, expr("modelFolder") returns "${modelFolder}".
   */
  protected String expr(String varName) {
    return "${" + varName + "}";
  }

  protected Hypermodel getHypermodel(Map<String, Object> params)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    String modelClassName = (String) params.get("hyperModelClass");
    // The named class needs an accessible no-argument constructor and must implement Hypermodel,
    // or the instantiation or the cast fails.
    return (Hypermodel) Class.forName(modelClassName).newInstance();
  }

  protected ClusterJobParams withConfig(String jobName) {
    return clusterJobConfigsMap.getOrDefault(jobName, DEFAULT_JOB_PARAMS);
  }

  private void initClusterJobsConfig() {
    clusterJobConfigsMap.putAll(ComposerUtil.getClusterJobParams(this));
    try {
      ComposerUtil.readClusterJobSettingsFromHmParams(clusterJobConfigsMap);
    } catch (IOException e) {
      logger.error("Error during reading/parsing cluster job config file", e);
    }
    ComposerUtil.overrideClusterJobSettingsFromParams(clusterJobConfigsMap, params);
  }
}
