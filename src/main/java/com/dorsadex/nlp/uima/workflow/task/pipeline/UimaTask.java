/*
 * Builds a pipeline through an IPipelineBuilder named by a parameter, then runs it locally or, for
 * cluster execution, hands it to a Marathon executor. For cluster runs it first writes the
 * collection reader and analysis engine as XML descriptors into a folder for the execution. On a
 * retry it reuses descriptors that are already there, and afterwards it deletes empty log files.
 * Any failure is rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.pipeline;

import com.dorsadex.nlp.uima.pipeline.SimplePipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.mesos.JobStatusUtil;
import com.dorsadex.vds.mesos.marathon.runner.MarathonUimaTaskExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;

import org.apache.commons.io.FileUtils;
import org.apache.uima.UIMAException;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

/**
 * UIMA task entry point
 */
@Deprecated
public class UimaTask extends BaseEngineTask {

    /**
     * The parameter value must be a fully qualified class name string. A missing name or a
     * non-String value fails inside execute and becomes an SdkException.
     */
    public static final String PARAM_BUILDER_CLASS = "pipelineBuilderClass";
    private static final Logger logger = LoggerFactory.getLogger(UimaTask.class);

    @Override
    public void execute() {
        try {
            @SuppressWarnings("unchecked")
            Class<IPipelineBuilder> builderClass = (Class<IPipelineBuilder>) Class.forName((String) params.get(PARAM_BUILDER_CLASS));
            IPipelineBuilder builder = builderClass.newInstance();
            // The builder receives the whole task parameter map.
            IPipeline pipeline = builder.buildPipeline(params);
            if (taskSpec.isClusterExecution()) {
                //cluster execution
                runOnMesos(pipeline);
            } else {
                runLocally(pipeline);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void runOnMesos(IPipeline pipeline) throws Exception {
        String baseFolder = getBaseFolder();
        // For example, workingFolder "/data" and execution id "42" give
        // "/data/process/pipelines/42/". forceMkdir creates any missing parent folders.
        String pipelineFolder = baseFolder + "/process/pipelines/" + bpTask.getExecutionId() + "/";
        FileUtils.forceMkdir(new File(pipelineFolder));

        String crDescr = pipelineFolder + "/" + "pipeline-CR.xml";
        String aeDescr = pipelineFolder + "/" + "pipeline-AE.xml";
        writePipelineDescriptors(pipeline, crDescr, aeDescr);

        String experimentGroupId = (String) bpTask.getProcessVariables().get("experimentGroupId");
        String username = (String) bpTask.getProcessVariables().get("username");
        String experimentWorkingDir = System.getenv("EVAL_WORKING_DIR");
        // The padded id is passed to the runner and also used to build the log file names in
        // deleteEmptyLogFiles, so both must use the same form.
        String paddedTaskId = JobStatusUtil.padWithZeroes(bpTask.getId());

        MarathonUimaTaskExecutor runner = new MarathonUimaTaskExecutor(params, bpTask, getFoldName());
        // When the task spec has cluster job params, that same object is changed by the _context
        // override below. Otherwise a new default object is used.
        ClusterJobParams clusterJobParams = (taskSpec.getClusterJobParams() != null) ? taskSpec.getClusterJobParams() : new ClusterJobParams();
        if (params.containsKey("_context")) {
            clusterJobParams.setJobContext((String) params.get("_context"));
        }

        // logDir is joined to file names directly, so it must end with a path separator.
        String logDir = runner.runTask(crDescr, aeDescr, experimentGroupId, username, experimentWorkingDir,
                paddedTaskId, pipeline.getName(), clusterJobParams);

        deleteEmptyLogFiles(paddedTaskId, logDir);
    }

    /**
     * A log is deleted only if it exists and is zero bytes long. Non-empty or missing logs are
     * left alone.
     */
    private void deleteEmptyLogFiles(String jobId, String logDir) {
        File hpoLog = new File(logDir + "hpo-" + jobId + ".log");
        if (hpoLog.exists() && hpoLog.length() == 0L) {
            FileUtils.deleteQuietly(hpoLog);
        }
        File workflowLog = new File(logDir + "workflow-" + jobId + ".log");
        if (workflowLog.exists() && workflowLog.length() == 0L) {
            FileUtils.deleteQuietly(workflowLog);
        }
    }

    private void runLocally(IPipeline pipeline) throws UIMAException, IOException {
        SimplePipeline.runPipeline(pipeline.getCollectionReader(), pipeline.getPipeline());
    }

    private void writePipelineDescriptors(IPipeline pipeline, String crDescr, String aeDescr) throws SAXException, ResourceInitializationException {
        // retryCount comes from task-local variables and defaults to 0. A stored value must be an
        // Integer or the cast fails.
        int retryCount = (Integer) bpTask.getTaskLocalVariables().getOrDefault("retryCount", 0);
        // On a retry the descriptors are rewritten if either file is missing. Both are rewritten
        // together, never just one.
        if (retryCount == 0 || !isFileExists(crDescr) || !isFileExists(aeDescr)) {//do not rewrite CR for fail retries after a cluster failure
            int writeRetryCount = 1;
            boolean writeSuccess = false;
            Exception lastException = null;
            // Up to five attempts are made. Each IOException sleeps 15 seconds, including after
            // the fifth failure, so the count reaches 6 and the loop ends.
            while (!writeSuccess && writeRetryCount <= 5) {
                // TRUNCATE_EXISTING clears partial output from a failed attempt, and SYNC writes
                // content through to storage before the call returns.
                try (
                        Writer crWriter = Files.newBufferedWriter(Paths.get(crDescr), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
                        Writer aeWriter = Files.newBufferedWriter(Paths.get(aeDescr), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.SYNC);
                ) {
                    logger.trace("Files {} and {} are ready for writing", crDescr, aeDescr);
                    // Only IOException is retried. A SAXException from toXML leaves the method at
                    // once.
                    pipeline.getCollectionReader().toXML(crWriter);
                    pipeline.getPipeline().toXML(aeWriter);
                    writeSuccess = true;
                } catch (IOException e) {
                    logger.warn("Error writing AE/CR files, attempt #{}", writeRetryCount);
                    writeRetryCount++;
                    lastException = e;
                    try {
                        Thread.sleep(15000L);
                    } catch (InterruptedException e2) {
                        // The interrupt flag is restored and the loop goes on to its next attempt.
                        Thread.currentThread().interrupt();
                    }
                }
            }
            if (!writeSuccess) {
                // The last IOException is attached as the cause.
                throw new IllegalStateException("Error while trying to save AE/CR descriptors", lastException);
            }
        }
        // Both files are logged whether they were just written or kept from an earlier attempt.
        logFileInfo(crDescr);
        logFileInfo(aeDescr);
    }

    private String getBaseFolder() {
        return (String) params.get("workingFolder");
    }

    private boolean isFileExists(String filePath) {
        return new File(filePath).exists();
    }

    private void logFileInfo(String pathname) {
        File file = new File(pathname);
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
        sdf.format(System.currentTimeMillis());
        // File.lastModified returns 0 for a missing file, so such a file shows the epoch time.
        if (logger.isInfoEnabled()) {
            logger.info("Time {}: file - {}; exists - {}; can read - {}; can write - {}; lastModified - {}",
                    sdf.format(System.currentTimeMillis()), pathname, file.exists(), file.canRead(), file.canWrite(), sdf.format(file.lastModified()));
        }
    }

}
