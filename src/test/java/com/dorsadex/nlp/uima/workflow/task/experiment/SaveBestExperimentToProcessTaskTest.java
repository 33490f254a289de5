/*
 * Deploys a start, user task, end process to an in-memory Activiti engine and starts two
 * instances, each of which waits at its user task. It gives `SaveBestExperimentToProcessTask` the
 * task of the second instance and a file naming one experiment. The test checks that only that
 * instance gets the "bestExperiment" variable. The task must be initialised with the file path and
 * given its engine parameters before `execute`.
 */
package com.dorsadex.nlp.uima.workflow.task.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.activiti.engine.ProcessEngine;
import org.activiti.engine.ProcessEngineConfiguration;
import org.activiti.engine.RuntimeService;
import org.activiti.engine.task.Task;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveBestExperimentToProcessTaskTest {

    /**
     * The single user task "u" stops each started instance, so every instance has exactly one open
     * task to query.
     */
    private static final String PROCESS = "<definitions xmlns=\"http://www.omg.org/spec/BPMN/20100524/MODEL\""
            + " targetNamespace=\"test\"><process id=\"p\" isExecutable=\"true\"><startEvent id=\"s\"/>"
            + "<sequenceFlow id=\"f1\" sourceRef=\"s\" targetRef=\"u\"/><userTask id=\"u\"/>"
            + "<sequenceFlow id=\"f2\" sourceRef=\"u\" targetRef=\"e\"/><endEvent id=\"e\"/></process></definitions>";

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * With two instances running, the best experiment goes to the instance whose task runs.
     */
    @Test
    public void savesToTheProcessInstanceOfItsTask() throws Exception {
        // `DB_CLOSE_DELAY=-1` keeps the named H2 in-memory database alive between connections for
        // as long as the engine runs.
        ProcessEngine engine = ProcessEngineConfiguration.createStandaloneInMemProcessEngineConfiguration()
                .setJdbcUrl("jdbc:h2:mem:save-best-experiment;DB_CLOSE_DELAY=-1")
                .buildProcessEngine();
        try {
            engine.getRepositoryService().createDeployment().addString("p.bpmn20.xml", PROCESS).deploy();
            RuntimeService runtime = engine.getRuntimeService();
            String first = runtime.startProcessInstanceByKey("p").getId();
            String second = runtime.startProcessInstanceByKey("p").getId();
            // `singleResult` works here because the second instance is paused at exactly one user
            // task.
            Task bpTask = engine.getTaskService().createTaskQuery().processInstanceId(second).singleResult();
            File bestExperiments = temp.newFile();
            // The file ends with a newline, while the expected variable value "exp-7" has none.
            Files.write(bestExperiments.toPath(), "exp-7\n".getBytes(StandardCharsets.UTF_8));

            SaveBestExperimentToProcessTask task = new SaveBestExperimentToProcessTask();
            task.init(Collections.<String, Object>singletonMap(SaveBestExperimentToProcessTask.PARAM_BEST_EXPERIMENTS_FILE_PATH,
                    bestExperiments.getPath()));
            // The task of the second instance is what ties the saved variable to that instance,
            // not to the first one started.
            task.setEngineParameters(bpTask, engine, null);
            task.execute();

            assertEquals("exp-7", runtime.getVariable(second, "bestExperiment"));
            // The first instance must stay untouched; a null here shows the variable was not set
            // on every running instance.
            assertNull(runtime.getVariable(first, "bestExperiment"));
        } finally {
            // Closing the engine in `finally` releases it even when an assertion fails.
            engine.close();
        }
    }
}
