/*
 * Runs a Task as a UIMA annotator. getDescription stores the task class name under a reserved
 * parameter, next to the task's own name/value pairs. initialize creates the task by reflection
 * and hands it the remaining parameters through LifecycleEventExecutor. process runs the task once
 * for each CAS without passing it the CAS.
 */
package com.dorsadex.nlp.uima.workflow.task.wrapper;

import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class BaseTaskWrapper extends JCasAnnotator_ImplBase {

  private static final String PARAM_TASK_CLASS = "_taskClass";

  private Task task;

  /**
   * taskParams must alternate parameter name and value, as createEngineDescription expects, and
   * must not reuse the reserved "_taskClass" name.
   */
  public static AnalysisEngineDescription getDescription(Class<? extends Task> taskClass, Object... taskParams) throws ResourceInitializationException {
    List<Object> configData = new ArrayList<>();
    configData.add(PARAM_TASK_CLASS);
    configData.add(taskClass.getName());
    configData.addAll(Arrays.asList(taskParams));

    Object[] configDataArr = configData.toArray(new Object[0]);

    return AnalysisEngineFactory.createEngineDescription(BaseTaskWrapper.class, null, configDataArr);

  }

  @Override
  public void initialize(UimaContext context) throws ResourceInitializationException {
    super.initialize(context);

    Map<String, Object> params = new HashMap<>();
    try {
      for (String paramName : context.getConfigParameterNames()) {
        Object paramValue = context.getConfigParameterValue(paramName);
        if (paramName.equals(PARAM_TASK_CLASS)) {
          // The task class needs a public no-argument constructor.
          task = (Task) Class.forName((String) paramValue).newInstance();
        } else {
          params.put(paramName, paramValue);
        }
      }

      // Init runs after the loop, so the task and every parameter are ready whatever order the
      // names arrive in.
      LifecycleEventExecutor.getInstance().executeInit(task, params);
    } catch (Exception e) {
      throw new ResourceInitializationException(e);
    }
  }

  @Override
  public void process(JCas aJCas) throws AnalysisEngineProcessException {
    try {
      // The JCas is not passed on, so each document processed by the pipeline repeats the same
      // task run.
      task.execute();
    } catch (Exception e) {
      throw new AnalysisEngineProcessException(e);
    }
  }
}
