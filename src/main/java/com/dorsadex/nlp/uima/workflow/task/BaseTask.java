/*
 * Holds a task's parameters, filled by the @OnInit hook, and derives the configuration provider
 * and a hypermodel instance from them.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.vds.hypermodel.util.HypermodelUtils;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;

import java.util.HashMap;
import java.util.Map;

/**
 * Base class for tasks.
 */
public abstract class BaseTask implements Task {

  protected Map<String, Object> params = new HashMap<>();
  
  protected static final String PROCESS_PREFIX = "eval";

  @OnInit
  public void init(final Map<String, Object> params) throws Exception {
    // Merges into the existing map: repeated keys are overwritten and keys from earlier calls
    // remain.
    this.params.putAll(params);
  }

  public IConfigurationsProvider getConfigurationProvider() throws Exception {
    return HypermodelUtils.getConfigurationProvider(params);
  }

  public Hypermodel getHypermodel()
      throws InstantiationException, IllegalAccessException, ClassNotFoundException {
    // Loads the class named by the "hyperModelClass" parameter and calls its no-argument
    // constructor. A class that is not a Hypermodel fails the cast with ClassCastException.
    return (Hypermodel) Class.forName((String) params.get("hyperModelClass")).newInstance();
  }

  public Map<String, Object> getParameters() {
    return params;
  }

}
