/*
 * Turns a task class and its parameters into an Activiti UserTask whose candidate user is
 * "async-task-service". The class name and each parameter are stored as formProperty extension
 * elements with id and expression attributes. Parameters are collected through the fluent setters
 * and written out when buildFlowElement runs.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.task.Task;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.UserTask;

public class TaskNode extends Element {

    private Class<? extends Task> taskClass;
    /**
     * Values may be any object; non-strings are serialized to JSON when written.
     */
    private Map<String, Object> params = new HashMap<>();

    public TaskNode(Flow owner, String id, String name, Class<? extends Task> taskClass) {
        super(owner, id, name);
        this.taskClass = taskClass;
    }

    public TaskNode addParam(String name, Object value) {
        params.put(name, value);
        return this;
    }

    /**
     * Stored as a string, so 3 is written as the expression "3" rather than JSON.
     */
    public TaskNode setRetryLimit(int count) {
        params.put("retryLimit", String.valueOf(count));
        return this;
    }

    public TaskNode setRetryTimeOut(int millis) {
        params.put("retryTimeout", String.valueOf(millis));
        return this;
    }

    public Class<? extends Task> getTaskClass() {
        return taskClass;
    }

    /**
     * Returns the live map, so entries added through it are also written by buildFlowElement.
     */
    public Map<String, Object> getParams() {
        return params;
    }

    public TaskNode skipTask(String condition) {

        params.put("_skipTask", condition);

        return this;
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        UserTask userTask = new UserTask();
        userTask.setName(this.name);
        userTask.setId(this.id);

        userTask.setCandidateUsers(Collections.singletonList("async-task-service"));
        userTask.setAsynchronous(false);

        // The class name is written first, and the parameters follow in HashMap order.
        addFormProperty(userTask, "_taskClass", taskClass.getName());
        getParams().forEach((name, value) -> addFormProperty(userTask, name, value));

        buildListeners(userTask);
        container.addFlowElement(userTask);
    }

    protected static void addFormProperty(UserTask userTask, String id, Object expression) {
        ExtensionElement formPropElement = new ExtensionElement();
        formPropElement.setName("formProperty");
        formPropElement.setNamespace(ACTIVITI_NAMESPACE);

        addExtensionAttribute(formPropElement, "id", id);
        addExtensionAttribute(formPropElement, "expression", expression);

        userTask.addExtensionElement(formPropElement);
    }

    /**
     * A String is used as is, null leaves the attribute value null, and any other object is
     * written as JSON by JsonSerializationUtil.
     */
    protected static void addExtensionAttribute(ExtensionElement extElement, String name, Object value) {
        ExtensionAttribute attrId = new ExtensionAttribute(name);
        String strValue = null;
        if (value instanceof String) {
            strValue = (String) value;
        }
        else if (value != null) {
            strValue = JsonSerializationUtil.writeObjectToString(value);
        }
        attrId.setValue(strValue);
        extElement.addAttribute(attrId);
    }
}
