/*
 * Runs the workflow executor on a missing BPMN file and expects an IOException. It then searches
 * Activiti's global engine registry to check that no engine stays registered for the H2 database
 * under the working directory.
 */
package com.dorsadex.nlp.uima.workflow.executor;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import org.activiti.engine.ProcessEngines;
import org.activiti.engine.impl.ProcessEngineImpl;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WorkflowExecutorTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * A run that fails before its workflow starts (here: no workflow file) closes the engine it built.
     */
    @Test
    public void aRunThatFailsToStartClosesItsEngine() throws Exception {
        File workingDir = temp.newFolder();
        try {
            new WorkflowExecutor().runWorkflow(new File(workingDir, "missing.bpmn"), workingDir, new HashMap<>());
            fail("the run should fail");
        } catch (IOException expected) {
            // the workflow file is missing
        }
        // The check compares JDBC URLs, so this string must match exactly the one the executor
        // builds for process/state/process under the working directory.
        String jdbcUrl = "jdbc:h2:" + workingDir.getAbsolutePath() + "/process/state/process";
        assertFalse(ProcessEngines.getProcessEngines().values().stream()
                .anyMatch(engine -> jdbcUrl.equals(((ProcessEngineImpl) engine).getProcessEngineConfiguration().getJdbcUrl())));
    }
}
