/*
 * Starts a TaskBrokerStandIn on a free port and the Spring Boot application pointed at it, hands
 * two tasks in over REST, and polls the broker's results endpoint until each result appears. The
 * first task names a variable-defining task class in its metadata and must succeed, returning its
 * variables and metadata. The second has a task type no executor takes and must fail with a fixed
 * message. The context closes through try-with-resources, and the broker stops in finally whatever
 * the outcome.
 */
package com.dorsadex.spa.core.execution.worker.configuration;

import static org.junit.Assert.assertEquals;

import com.dorsadex.spa.core.execution.broker.TaskBrokerStandIn;
import com.dorsadex.vds.VdsBootApplication;
import com.dorsadex.vds.event.ApplicationReadyListener;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * Worker mode: tasks handed in to the task broker stand-in are run by the worker and their results
 * come back; a task type no executor takes comes back failed.
 */
public class BepWorkerLauncherTest {

    private final TestRestTemplate rest = new TestRestTemplate();

    @Test
    public void handedInTasksComeBackWithTheirResults() throws Exception {
        // Port 0 picks a free port, so getPort is read only after start.
        TaskBrokerStandIn broker = new TaskBrokerStandIn(0);
        broker.start();
        String brokerUrl = "http://localhost:" + broker.getPort();
        SpringApplication application = new SpringApplication(VdsBootApplication.class);
        // The listener must be added before run, since it reacts to the application becoming
        // ready.
        application.addListeners(new ApplicationReadyListener());
        // Server port 0 avoids clashes; the broker url and a 100 ms poll interval make the worker
        // fetch tasks from this broker quickly.
        try (ConfigurableApplicationContext ignored = application.run("--server.port=0",
                "--bep.broker.url=" + brokerUrl, "--bep.broker.poll-interval-ms=100")) {
            Map<String, Object> data = new HashMap<>();
            data.put("executionId", "7");
            // Comma-separated names: each one gets the value x and comes back as _GLOBAL_first and
            // _GLOBAL_second.
            data.put("variables", "first,second");
            data.put("value", "x");
            Map<String, Object> metadata = new HashMap<>();
            metadata.put("_taskClass", "com.dorsadex.nlp.uima.workflow.task.util.DefineVariables");
            metadata.put("_taskName", "define");
            String trainingTask = handIn(brokerUrl, "training-task", data, metadata);
            // Same data, but no metadata, so no task class is named.
            String unknownTask = handIn(brokerUrl, "unknown-task", data, new HashMap<>());

            Map<String, Object> trainingResult = awaitResult(brokerUrl, trainingTask);
            assertEquals("SUCCESS", trainingResult.get("status"));
            Map<?, ?> variables = (Map<?, ?>) trainingResult.get("data");
            assertEquals("x", variables.get("_GLOBAL_first"));
            assertEquals("x", variables.get("_GLOBAL_second"));
            // The result carries the task's metadata back unchanged.
            assertEquals("define", ((Map<?, ?>) trainingResult.get("metadata")).get("_taskName"));

            Map<String, Object> unknownResult = awaitResult(brokerUrl, unknownTask);
            assertEquals("FAILED", unknownResult.get("status"));
            assertEquals("No executor for task type unknown-task", ((Map<?, ?>) unknownResult.get("error")).get("message"));
        } finally {
            broker.stop();
        }
    }

    private String handIn(String brokerUrl, String taskType, Map<String, Object> data, Map<String, Object> metadata) {
        Map<String, Object> task = new HashMap<>();
        task.put("taskType", taskType);
        task.put("data", data);
        task.put("metadata", metadata);
        // The broker answers with a map whose taskUuid is the key for the results lookup.
        return (String) rest.postForObject(brokerUrl + "/tasks", task, Map.class).get("taskUuid");
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> awaitResult(String brokerUrl, String taskUuid) throws InterruptedException {
        // 300 polls 100 ms apart give a result about 30 seconds, plus request time, before the
        // test fails.
        for (int i = 0; i < 300; i++) {
            ResponseEntity<Map> response = rest.getForEntity(brokerUrl + "/results/" + taskUuid, Map.class);
            // TestRestTemplate returns error statuses instead of throwing, so any status other
            // than OK just means no result yet.
            if (response.getStatusCode() == HttpStatus.OK) {
                return response.getBody();
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No result for task " + taskUuid);
    }
}
