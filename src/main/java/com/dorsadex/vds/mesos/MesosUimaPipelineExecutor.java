/*
 * Runs a UIMA collection reader through an analysis engine as a Marathon job, reading the
 * descriptor names and status file path from environment variables. If the attempt limit is
 * already exceeded, it only sends the app stop with -1. Otherwise it takes a job lock, records
 * started, picks single-threaded `SimplePipeline` or `CpePipeline`, and records completed or
 * failed. It then releases the lock and sends the app stop with 0 on success or -1 on failure.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.nlp.uima.pipeline.SimplePipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.util.LockUtils;
import com.dorsadex.nlp.uima.workflow.logging.performance.JobPerformanceLogger;
import com.dorsadex.vds.mesos.marathon.MarathonUtil;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngine;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReader;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

@Deprecated
public class MesosUimaPipelineExecutor {

	/**
	 * When this is exceeded, `run` neither takes the lock nor writes any status.
	 */
	private static final int MAX_ATTEMPT_LIMIT = 5;

	private static final Logger logger = LoggerFactory.getLogger(MesosUimaPipelineExecutor.class);

	public static void main(String[] args) throws Exception {
		MDC.put("user", MarathonUtil.getUser());
		new MesosUimaPipelineExecutor().run();
	}

	private void run() throws Exception {
		String startMessage = ">>>>> Start job '" + System.getenv("JOB_NAME") + "'";
		logger.info(StringUtils.repeat('-', startMessage.length()));
		logger.info(startMessage);
		logger.info(StringUtils.repeat('-', startMessage.length()));

		String crDescriptor = System.getenv("UIMA_CR_DESCRIPTOR");
        String aeDescriptor = System.getenv("UIMA_AE_DESCRIPTOR");

        Path statusFile = Paths.get(System.getenv("JOB_STATUS_FILE"));

		if (JobStatusUtil.isAttemptLimitExceeded(statusFile, MAX_ATTEMPT_LIMIT)) {
			MarathonUtil.sendStopAppAndWaitForKill(-1);
		} else {
			runJob(aeDescriptor, crDescriptor, statusFile);
		}
	}

	private void runJob(String aeDescriptorPath, String crDescriptor, Path statusFile) throws Exception {
        // Acquired outside the try, so a failure to get the lock propagates without a failed
        // status being written.
        LockUtils.JobLock jobLock = LockUtils.acquireJobLock();

        JobPerformanceLogger jobPerformanceLogger = new JobPerformanceLogger();
		try {
		    jobPerformanceLogger.start();

            JobStatusUtil.writeStatusStarted(statusFile);

            // Created on both paths because `isSingleThread` inspects it. The CPE path builds its
            // own reader from the descriptor path plus ".xml", and this one is only closed
            // afterwards.
            CollectionReader reader = CollectionReaderFactory.createReader(crDescriptor);

            if (isSingleThread(reader)) {
                AnalysisEngine ae = AnalysisEngineFactory.createEngine(aeDescriptorPath);

                SimplePipeline.runPipeline(reader, ae);
                // The engine is destroyed only when the pipeline returns normally.
                ae.destroy();
            } else {
                CollectionReaderDescription crDescr = CollectionReaderFactory
                        .createReaderDescriptionFromPath(crDescriptor + ".xml");
                CpePipeline.runPipeline(crDescr,
                        new AnalysisEngineDescription[]{AnalysisEngineFactory.createEngineDescription(aeDescriptorPath)});
            }
            reader.close();

            JobStatusUtil.writeStatusCompleted(statusFile);
            // Order on success: completed status, lock release, performance log stop, then app
            // stop with 0.
            jobLock.release();
            logger.info("Job completed");

            jobPerformanceLogger.stop();
			MarathonUtil.sendStopAppAndWaitForKill(0);
		} catch (Exception e) {
            logger.error("Error during running job", e);
			// The failure path mirrors success but stops the app with -1.
			JobStatusUtil.writeStatusFailed(statusFile, e);

            jobPerformanceLogger.stop();
            jobLock.release();
            MarathonUtil.sendStopAppAndWaitForKill(-1);
		}
	}

    /**
     * Chooses single-threaded when the reader is a `SingleCasReader` or the CPU allocation is
     * below 1.9, so "1.5" is single and "2" uses CPE. An unset variable means CPE unless the
     * reader type matches, and a non-numeric value throws NumberFormatException.
     */
    private boolean isSingleThread(CollectionReader reader) {
        if (reader instanceof SingleCasReader) {
            return true;
        }
        String cpusStr = System.getenv("MARATHON_APP_RESOURCE_CPUS");
        if (cpusStr != null) {
            Double cpus = Double.parseDouble(cpusStr);
            if (cpus < 1.9) {
                return true;
            }
        }
        return false;
    }
}
