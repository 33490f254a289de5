/*
 * Gives a task access to a variable context that the executor sets before init. The setters add to
 * that context, and the getters merge it with the task's params.
 */
package com.dorsadex.spa.core.workflow.task;

import com.dorsadex.spa.core.workflow.execution.BPContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Task that reads and sets process variables. Variables it sets go to the {@link BPContext} given
 * by the executor, which writes them to the process once the task has finished: global ones to the
 * process, local ones to the task's own execution.
 */
public abstract class BaseProcessTask extends BaseTask {

    /**
     * Null until setContext is called. Until then, the setters and getProcessVariables throw a
     * NullPointerException.
     */
    protected BPContext context;

    public void setContext(BPContext context) {
        this.context = context;
    }

    public BPContext getContext() {
        return context;
    }

    /**
     * Global: the executor writes it to the process with setVariables when the task completes.
     */
    public void setProcessVariable(String variableName, Object value) {
        context.addVariable(null, variableName, value, true);
    }

    /**
     * Local: the executor writes it to the task's execution with setVariablesLocal.
     */
    public void setProcessVariableLocal(String variableName, Object value) {
        context.addVariable(null, variableName, value, false);
    }

    /**
     * The variables the task was started with (they hold the process variables), overlaid with those
     * set by this task so far.
     */
    public Map<String, Object> getProcessVariables() {
        // Later puts win. A name this task set both globally and locally returns the local value,
        // and either one replaces the starting param.
        Map<String, Object> variables = new HashMap<>(params);
        variables.putAll(context.getVariables(null, false));
        variables.putAll(context.getVariables(null, true));
        return variables;
    }

    public Object getProcessVariable(String variableName) {
        return getProcessVariables().get(variableName);
    }
}
