/*
 * Sets up a full job round trip on one machine and runs it. The pieces are an in-process ZooKeeper
 * holding a CPU cap, a MarathonStandIn, a launcher jar and a JSON task specification; the test
 * then waits on the status file the job writes. State passes through the ZooKeeper node, the app's
 * environment entries and files under the temporary folder. The node must exist before buildTask
 * reads the limit, and the jar and specification must exist before the job is submitted.
 */
package com.dorsadex.vds.mesos.marathon.runner;

import static org.junit.Assert.assertEquals;

import com.dorsadex.marathon.client.model.v2.App;
import com.dorsadex.marathon.standin.MarathonStandIn;
import com.dorsadex.nlp.uima.workflow.task.TaskSpecification;
import com.dorsadex.vds.mesos.marathon.JobExecutorType;
import com.dorsadex.vds.mesos.marathon.JobStatus;
import com.dorsadex.vds.mesos.marathon.JobType;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;
import com.dorsadex.vds.mesos.marathon.VdsMarathonClient;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs a task as a Marathon app: the app is built as the cluster code builds it (its resources
 * capped by the ZooKeeper limits), submitted to the Marathon stand-in, which starts
 * MarathonTaskRunner on this machine; the runner executes the task specification the test wrote.
 */
public class MarathonTaskRunnerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The task the job runs: writes its text parameter to its result file.
     */
    public static class WriteResultTask implements Task {
        @Parameter("text")
        private String text;
        @Parameter("resultFile")
        private String resultFile;

        @Override
        public void execute() {
            try {
                // The work folder does not exist yet, so it is created before the write, which
                // would fail without it.
                Files.createDirectories(Paths.get(resultFile).getParent());
                Files.write(Paths.get(resultFile), text.getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // execute declares no checked exceptions, so an I/O failure is rethrown unchecked.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Test
    public void runsTaskSpecificationAsMarathonApp() throws Exception {
        // The true argument starts the server at once, and try-with-resources stops it when the
        // test ends.
        try (TestingServer zookeeper = new TestingServer(true)) {
            // The setting that points the ZooKeeper client of this JVM at the in-process server.
            System.setProperty("ZOOKEEPER_MASTER", zookeeper.getConnectString());
            // A separate short-lived client only seeds the node; it is closed before the job runs.
            try (CuratorFramework zk = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
                zk.start();
                // This is the per-job CPU cap; 1.5 is the value the assertion on app.getCpus
                // expects back.
                zk.create().creatingParentsIfNeeded().forPath("/vds/default/eval/mesos/maxCpuPerJob", "1.5".getBytes(StandardCharsets.UTF_8));
            }
            MarathonStandIn marathon = MarathonStandIn.start(0);
            try {
                // The trailing slash matters because every path below is built by string
                // concatenation.
                String workingDir = temp.getRoot().getAbsolutePath() + "/";
                // The job command is expected to launch this jar from lib under the working dir;
                // see writeAppJar.
                writeAppJar(workingDir + "lib/vds-spring-boot-app.jar");
                String resultFile = workingDir + "work/result.txt";

                Map<String, Object> params = new HashMap<>();
                params.put("text", "done by the job");
                params.put("resultFile", resultFile);
                // The specification names the task class and its parameters.
                // TASK_SPECIFICATION_FILE points the runner at it.
                Path spec = Files.write(temp.getRoot().toPath().resolve("task-spec.json"), new Gson()
                        .toJson(new TaskSpecification(WriteResultTask.class.getName(), params, null)).getBytes(StandardCharsets.UTF_8));
                // Nothing is created here. The job writes this file and waitForJobCompletion reads
                // it.
                Path statusFile = temp.getRoot().toPath().resolve("process/status/write.status");

                String appId = MarathonUtil.getFixedAppId("tester", "egid") + "/write-result";
                // The job uses the java binary of the JVM running this test.
                String java = System.getProperty("java.home") + "/bin/java";
                String cmd = MarathonUtil.buildCmd(JobExecutorType.MESOS_NATIVE.toString(), "tester", workingDir, java, null,
                        "00001", 512, MarathonTaskRunner.class, "egid", null);
                // buildTask is where the ZooKeeper limit applies, so the app carries the 1.5 cpus
                // seeded above.
                App app = MarathonUtil.buildTask(JobExecutorType.MESOS_NATIVE.toString(), appId, cmd, "tester", 512, 2);
                assertEquals(1.5, app.getCpus(), 0.0);

                // These entries become the started process's environment. They tell
                // MarathonTaskRunner where its specification, status file and working dir are, and
                // how to reach Marathon and ZooKeeper.
                app.getEnv().put("TASK_SPECIFICATION_FILE", spec.toString());
                app.getEnv().put("JOB_NAME", "Write result");
                app.getEnv().put("JOB_STATUS_FILE", statusFile.toString());
                app.getEnv().put("EVAL_WORKING_DIR", workingDir);
                app.getEnv().put("MARATHON_ENDPOINT_URL", marathon.getUrl());
                app.getEnv().put("EVAL_USER", "tester");
                app.getEnv().put("EVAL_EGID", "egid");
                app.getEnv().put("ZOOKEEPER_MASTER", zookeeper.getConnectString());

                // The client talks to the same MarathonStandIn URL that the job received in
                // MARATHON_ENDPOINT_URL.
                VdsMarathonClient client = MarathonUtil.getClient(marathon.getUrl(), null, null);
                client.submitJob(app, JobType.TASK);
                // Blocks until the status file reports an end state. COMPLETED is expected once
                // the runner has finished the task.
                assertEquals(JobStatus.COMPLETED, client.waitForJobCompletion(appId, statusFile));
                // The text parameter reaching the result file proves the task ran with the
                // parameters from the specification.
                assertEquals("done by the job", new String(Files.readAllBytes(Paths.get(resultFile)), StandardCharsets.UTF_8));
            } finally {
                marathon.stop();
            }
        }
    }

    /**
     * The application jar the job command starts: here a jar whose manifest runs the class named by
     * the command's --appClass on this JVM's class path.
     */
    private static void writeAppJar(String path) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, MarathonTaskRunner.class.getName());
        // Class-Path entries are URLs separated by spaces, so each class path entry becomes a file
        // URI. That lets the otherwise empty jar load this test's classes.
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, Stream.of(System.getProperty("java.class.path").split(File.pathSeparator))
                .map(entry -> new File(entry).toURI().toString())
                .collect(Collectors.joining(" ")));
        new File(path).getParentFile().mkdirs();
        // The jar holds only its manifest, and closing the stream right away writes it.
        new JarOutputStream(new FileOutputStream(path), manifest).close();
    }
}
