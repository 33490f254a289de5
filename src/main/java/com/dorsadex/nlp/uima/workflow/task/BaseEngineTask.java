/*
 * Adds process-engine access to a task. setEngineParameters binds the engine task, the engine and
 * the specification, and must run before any other method here, since they all read those fields.
 * A task can read and write variables of its execution, and can start another process by message
 * and block until that process is no longer active. Variable writes lock on the shared engine
 * object; reads do not.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.dorsadex.nlp.uima.workflow.async.TaskExecutionService;
import com.dorsadex.nlp.uima.workflow.util.ActivitiUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.impl.persistence.entity.ExecutionEntity;
import org.activiti.engine.runtime.ProcessInstance;
import org.activiti.engine.task.Task;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class BaseEngineTask extends BaseTask {

    /**
     * startSubprocess sets this variable to true in the start variables of every process it
     * launches.
     */
    public static final String PARAM_IS_SUBPROCESS = "isSubprocess";

    private static final Logger logger = LoggerFactory.getLogger(BaseEngineTask.class);

    protected ProcessEngine engine;
    protected Task bpTask;
    protected TaskSpecification taskSpec;
    protected TaskExecutionService taskExecutionService;

    private ActivitiUtils activitiUtils;


    public void setEngineParameters(Task bpTask,ProcessEngine engine,TaskSpecification taskSpec){
        this.bpTask = bpTask;
        this.engine = engine;
        this.taskSpec = taskSpec;
        this.activitiUtils = new ActivitiUtils(engine);
    }
    
    public void setProcessVariable(String variableName,Object value){
        setProcessVariable(bpTask.getExecutionId(),variableName,value);
    }

    public void setProcessVariable(String executionId,String variableName,Object value) {
        // Writes from all tasks that share this engine are serialized on the engine instance.
        synchronized(engine){
          engine.getRuntimeService().setVariable(executionId, variableName, value);
        }
    }

    public void setProcessVariableLocal(String executionId, String variableName, Object value){
        synchronized(engine){
          engine.getRuntimeService().setVariableLocal(executionId, variableName, value);
        }
    }

    public Map<String, Object> getProcessVariables() {
        return  engine.getRuntimeService().getVariables(bpTask.getExecutionId());
    }

    public Object getProcessVariable(String variableName) {
        return engine.getRuntimeService().getVariable(bpTask.getExecutionId(), variableName);
    }

    public void setTaskExecutionService(TaskExecutionService taskExecutionService){
        this.taskExecutionService = taskExecutionService;
    }

    public TaskExecutionService getTaskExecutionService(){
        return taskExecutionService;
    }

    protected void callSubprocess(Map<String,Object> processVariables, String callableProcessName){
        // Blocks the calling thread until the started process is no longer active.
        String processId = startSubprocess(processVariables,callableProcessName);
        waitSubprocessComplete(processId);
    }

    protected String startSubprocess(Map<String,Object> processVariables, String callableProcessName){
        // This changes the caller's map, so the flag stays in it after the call.
        processVariables.put(PARAM_IS_SUBPROCESS, true);
        // Starts the process definition whose start event waits for this message name, and returns
        // the new instance's id for polling.
        ProcessInstance process = engine.getRuntimeService().startProcessInstanceByMessage(callableProcessName,processVariables);
        return process.getProcessInstanceId();
    }

    protected boolean checkIsActiveProcess(String processId){
        // singleResult gives null when no active instance has that id, so a finished, suspended or
        // unknown id all count as not active.
        return engine.getRuntimeService().createProcessInstanceQuery()
                .processInstanceId(processId).active().singleResult() != null;
    }

    /**
     * Polls with a growing pause of 1s, 2s, and so on up to 10s, then every 10s until the instance
     * is no longer active; an interrupt of the waiting thread ends the wait with an SdkException.
     */
    protected void waitSubprocessComplete(String processId){
        int pauseTime = 1000;
        while(checkIsActiveProcess(processId)){
            try{
                Thread.sleep(pauseTime);
                if (pauseTime < 10000) pauseTime += 1000;
            }catch(InterruptedException e){
                logger.warn("Interrupted while waiting for subprocess complete",e);
                // Sets the interrupt flag again, because sleep cleared it when it threw, so
                // callers further up still see the interrupt.
                Thread.currentThread().interrupt();
                throw new SdkException(e);
            }
        }
    }

    protected String getExperimentId(){
        return activitiUtils.getExperimentId(bpTask);
    }

    protected String getFoldName(){
        return activitiUtils.getFoldName(bpTask);
    }

    protected String getParentExecutionId() {
        // Looks up the bound task's own execution. If that execution is concurrent, it returns the
        // id of the execution named by its parent id; otherwise it returns its own id.
        ExecutionEntity parent = getParentExecution(bpTask.getExecutionId());
        if (!parent.isConcurrent()){
            return parent.getId();
        } else {
            return getParentExecution(parent.getParentId()).getId();
        }
    }

    protected ExecutionEntity getParentExecution(String executionId){
        // A null id gives null without running a query, and an unknown id also gives null from
        // singleResult.
        if (executionId == null) return null;
        return (ExecutionEntity)engine.getRuntimeService().createExecutionQuery().executionId(executionId).singleResult();
    }
}
