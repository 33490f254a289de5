/*
 * Reads task and process data from an Activiti process engine for workflow steps. It covers form
 * values, live or recorded process variables, the historic start time, and escaping of expression
 * markers in string parameters. The experiment, best experiment and fold lookups all go through
 * getTaskParameters, which falls back to the task's own process variables once its execution is
 * gone.
 */
package com.dorsadex.nlp.uima.workflow.util;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ActivitiObjectNotFoundException;
import org.activiti.engine.ProcessEngine;
import org.activiti.engine.form.FormProperty;
import org.activiti.engine.form.TaskFormData;
import org.activiti.engine.history.HistoricProcessInstance;
import org.activiti.engine.task.Task;
import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivitiUtils {

	private ProcessEngine processEngine;

	private static final Logger logger = LoggerFactory.getLogger(ActivitiUtils.class);

	public ActivitiUtils(ProcessEngine processEngine) {
		this.processEngine = processEngine;
	}

	/**
	 * Collects each form property id and value for the task into a new map. If the engine no
	 * longer knows the task, the exception is raised before the loop runs, so the result is an
	 * empty map.
	 */
	public Map<String, Object> getTaskVariables(Task task) {
		Map<String, Object> parameters = new HashMap<String, Object>();
		try {
			TaskFormData tfd = processEngine.getFormService().getTaskFormData(task.getId());
			for(FormProperty formProperty : tfd.getFormProperties()) {
				parameters.put(formProperty.getId(), formProperty.getValue());
			}
		} catch (ActivitiObjectNotFoundException exception) {
			logger.trace("Task {} was already completed.", task);
		}
		return parameters;
	}

	public Date getProcessStartTime(String processInstanceId) {
		HistoricProcessInstance instance = processEngine.getHistoryService().createHistoricProcessInstanceQuery()
				.processInstanceId(processInstanceId)
				.singleResult();
		return instance.getStartTime();
	}
	
	/**
	 * Falls back in order: "experimentId", then "bestExperiment", then an empty string when
	 * neither is set.
	 */
	public String getExperimentId(Task task) {
		Map<String, Object> parameters = getTaskParameters(task);
		return ObjectUtils.firstNonNull((String) parameters.get("experimentId"),
				(String) parameters.get("bestExperiment"),
				"");
	}

	public String getBestExperimentId(Task task) {
		Map<String, Object> parameters = getTaskParameters(task);
		return (String) parameters.getOrDefault("bestExperiment", "");
	}

	public String getFoldName(Task task) {
		Map<String, Object> parameters = getTaskParameters(task);
		Object foldNum = parameters.get("foldNum");

		// A foldNum of 3 gives "fold3". A missing foldNum gives "", not "foldnull".
		return foldNum != null ? ("fold" + foldNum) : "";
	}

	public String getEgid(Task task) {
		return (String) task.getProcessVariables().getOrDefault("experimentGroupId", "");
	}

	/**
	 * Changes the map in place: every string value containing "${" gets a backslash before each
	 * marker, so "a${b}" becomes "a\${b}" and is not read as an expression. Values that are not
	 * strings are left alone.
	 */
	public static void escapeIncomingParameters(Map<String, Object> params) {
		params.entrySet().stream()
				.filter(entry -> entry.getValue() instanceof String && ((String)entry.getValue()).contains("${"))
				.forEach(filteredEntry ->
						filteredEntry.setValue(((String)filteredEntry.getValue()).replace("${", "\\${")));
	}

	private boolean isExecutionExists(Task task) {
		return processEngine.getRuntimeService()
				.createExecutionQuery()
				.executionId(task.getExecutionId())
				.count() > 0;
	}

	/**
	 * While the execution still exists, the current variables come from the runtime service. After
	 * that, only the variables carried on the Task object can be read.
	 */
	private Map<String, Object> getTaskParameters(Task task) {
		Map<String, Object> parameters;
		if (isExecutionExists(task)) {
			parameters = processEngine.getRuntimeService().getVariables(task.getExecutionId());
		} else {
			logger.trace("Task {} was already completed.", task);
			parameters = task.getProcessVariables();
		}
		return parameters;
	}

}
