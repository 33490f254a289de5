/*
 * Composes a small workflow with ModeComposer, writes it to a BPMN file, runs it on a process
 * engine created in a fresh folder, and collects all historic variables by name. The requested
 * parameter selects the branch: folds sets up three folds, broken runs a task that throws, and any
 * other value defines other. Each run gets its own folder and engine, closed in finally, so two
 * runs in one test never share variables.
 */
package com.dorsadex.spa.core.workflow.execution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsadex.nlp.uima.workflow.task.experiment.SetupFoldsTask;
import com.dorsadex.nlp.uima.workflow.task.util.DefineVariables;
import com.dorsadex.spa.core.workflow.activiti.ProcessEngineFactory;
import com.dorsadex.spa.core.workflow.composer.BaseProcessWorkflowComposer;
import com.dorsadex.spa.core.workflow.composer.ProcessWorkflow;
import com.dorsadex.spa.core.workflow.composer.bpmn.BpmnModelBuilder;
import com.dorsadex.spa.core.workflow.exception.WorkflowException;
import com.dorsadex.spa.core.workflow.execution.local.BPTaskLocalExecutionService;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.history.HistoricVariableInstance;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Composes a workflow of two tasks and a choice, writes it as BPMN and runs it on an embedded
 * Activiti engine with its H2 database in a temp dir.
 */
public class WorkflowExecutorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Defines "mode" from the "requested" parameter, then sets up folds or defines "other".
     */
    static class ModeComposer extends BaseProcessWorkflowComposer {
        @Override
        protected void mainFlow() throws Exception {
            // This task always runs first; the choice below reads the mode it defines.
            addTask("Define mode", new DefineVariables.Builder().variables("mode").value(expr("requested")).build());
            // The three conditions exclude one another and together cover every value, so exactly
            // one branch runs for any mode.
            addChoice("Which mode")
                    .when("mode == 'folds'").build(() -> addTask("Setup folds", new SetupFoldsTask.Builder().foldsNumber(3).build()))
                    .when("mode == 'broken'").build(() -> addTask("Broken task", new TaskDescriptor<>(BrokenTask.class)))
                    .when("mode != 'folds' && mode != 'broken'").build(() -> addTask("Define other", new DefineVariables.Builder().variables("other").value("yes").build()));
        }
    }

    /**
     * A task whose class cannot be initialised, as when a resource its static initializer loads is missing.
     */
    public static class BrokenTask extends BaseTask {
        @Override
        public void execute() {
            // ExceptionInInitializerError is an Error, not an Exception, so the workflow must fail
            // even on a throwable that handlers of Exception do not catch.
            throw new ExceptionInInitializerError("resource missing");
        }
    }

    @Test
    public void runsTheBranchTheChoiceSelects() throws Exception {
        Map<String, Object> folds = run("folds");
        assertEquals("folds", folds.get("mode"));
        // foldsNumber 3 gives folds 1, 2 and 3; toLongs compares them as longs whatever Number
        // type the history returns.
        assertEquals(Arrays.asList(1L, 2L, 3L), toLongs(folds.get("folds")));
        // The branch not taken leaves its variable undefined.
        assertNull(folds.get("other"));

        // plain matches neither folds nor broken, so the third branch defines other as yes.
        Map<String, Object> other = run("plain");
        assertEquals("plain", other.get("mode"));
        assertEquals("yes", other.get("other"));
        assertNull(other.get("folds"));
    }

    /**
     * The 120000 ms limit turns a workflow left waiting into a failed test instead of a hung
     * build.
     */
    @Test(timeout = 120000)
    public void anErrorInATaskFailsTheWorkflowInsteadOfLeavingItWaiting() throws Exception {
        try {
            run("broken");
            throw new AssertionError("the workflow should fail");
        } catch (WorkflowException e) {
            // The error message must name the failing task.
            assertTrue(e.getMessage().contains("Broken task"));
        }
    }

    private Map<String, Object> run(String requested) throws Exception {
        File workingDir = temp.newFolder();
        Map<String, Object> params = new HashMap<>();
        params.put("requested", requested);
        // The working folder is given with a trailing slash.
        params.put("workingFolder", workingDir.getAbsolutePath() + "/");

        ProcessWorkflow workflow = new ModeComposer().composeFlow("ModeWorkflow", params);
        File workflowFile = new File(workingDir, "process/workflow.bpmn");
        BpmnModelBuilder.buildAndWriteToFile(workflow, workflowFile);
        // Guards against running an empty workflow file.
        assertTrue(workflowFile.length() > 0);

        ProcessEngine engine = new ProcessEngineFactory().createProcessEngine(workingDir.getAbsolutePath());
        try {
            new WorkflowExecutor(new BPTaskLocalExecutionService(engine), engine).runWorkflow(workflowFile, params);
            Map<String, Object> variables = new HashMap<>();
            // The history query also returns variables of the process that has already ended,
            // which runtime queries would no longer show.
            for (HistoricVariableInstance variable : engine.getHistoryService().createHistoricVariableInstanceQuery().list()) {
                variables.put(variable.getVariableName(), variable.getValue());
            }
            return variables;
        } finally {
            engine.close();
        }
    }

    private static Object toLongs(Object list) {
        // Keeps null as null so that an absent variable can still be told apart.
        return list == null ? null : ((java.util.List<?>) list).stream().map(n -> ((Number) n).longValue()).collect(java.util.stream.Collectors.toList());
    }
}
