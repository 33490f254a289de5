/*
 * Runs a UIMA pipeline chosen by a PipelineDescriptor: it creates the builder class, merges
 * parameters, builds the pipeline and opens a collection reader. It runs on one thread, or else
 * through CpePipeline with a thread count taken from the MARATHON_APP_RESOURCE_CPUS environment
 * variable or the threadsNum parameter. Any failure is rethrown as SdkException, and the reader is
 * closed in every case.
 */
package com.dorsadex.nlp.uima.workflow.task.pipeline;

import com.dorsadex.nlp.uima.pipeline.SimplePipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.SingleCasReader;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.vds.mesos.CpePipeline;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.collection.CollectionReader;
import org.apache.uima.fit.factory.CollectionReaderFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PipelineWrapperTask extends BaseEngineTask {

    private static final Logger logger = LoggerFactory.getLogger(PipelineWrapperTask.class);

    public static final String PIPELINE_DESCRIPTOR = "pipelineDescriptor";
    public static final String THREADS_NUMBER = "threadsNum";

    @Parameter(PIPELINE_DESCRIPTOR)
    private PipelineDescriptor pipelineDescriptor;

    @Parameter(THREADS_NUMBER)
    private Integer threadsNumber = 1;

    @Override
    public void execute() {
        CollectionReader reader = null;
        try {
            @SuppressWarnings("unchecked")
            Class<IPipelineBuilder> builderClass = (Class<IPipelineBuilder>) pipelineDescriptor.getPipelineClass();
            // newInstance needs an accessible no-arg constructor. Any reflection failure lands in
            // the catch below and becomes an SdkException.
            IPipelineBuilder builder = builderClass.newInstance();

            Map<String, Object> pipelineParams = new HashMap<>();
            pipelineParams.putAll(params);
            // Descriptor parameters are put after the task parameters, so on a shared key the
            // descriptor's value wins.
            pipelineParams.putAll(pipelineDescriptor.getParams());

            IPipeline pipeline = builder.buildPipeline(pipelineParams);
            // This reader instance is used to pick the threading mode and is closed in finally.
            // The multi-threaded branch passes the reader description to CpePipeline, not this
            // instance.
            reader = CollectionReaderFactory.createReader(pipeline.getCollectionReader());
            if (reader != null) {
                if (isSingleThread(reader)) {
                    SimplePipeline.runPipeline(reader, pipeline.getPipeline());
                } else {
                    if (getMarathonCpu() != null) {
                        // The CPU string is parsed as a double and truncated: "3.5" gives 3
                        // threads. When the variable is set, threadsNumber is ignored.
                        CpePipeline.runPipeline(pipeline.getCollectionReader(), Double.valueOf(getMarathonCpu()).intValue(),
                                pipeline.getPipeline());
                    } else {
                        CpePipeline.runPipeline(pipeline.getCollectionReader(), threadsNumber, pipeline.getPipeline());
                    }
                }
            } else {
                // A null reader is only logged: nothing runs and execute returns normally.
                logger.error("Initialization of CollectionReader failed!");
            }
        } catch (Exception e) {
            throw new SdkException(e);
        } finally {
            // This runs after success, failure or the null-reader case, so a created reader is
            // always closed. Close errors are logged and not thrown.
            closeReaderQuetly(reader);
        }
    }

    private void closeReaderQuetly(CollectionReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                logger.error("Cannot close Collection reader!");
            }
        }
    }

    /**
     * Checks run in order. A SingleCasReader is always single-threaded. Otherwise, a set CPU
     * variable decides on its own: 1.5 gives single, 2.0 gives multi, and 1.9 gives multi with 1
     * thread after truncation. Without the variable, threadsNumber is used, with null or less than
     * 2 meaning single.
     */
    private boolean isSingleThread(CollectionReader reader) {
        if (reader instanceof SingleCasReader) {
            return true;
        }

        String cpusStr = getMarathonCpu();
        if (cpusStr != null) {
            // A non-numeric value throws NumberFormatException. This is caught in execute and
            // becomes an SdkException.
            Double cpus = Double.parseDouble(cpusStr);
            return cpus < 1.9;
        }

        return threadsNumber == null || threadsNumber < 2;
    }

    private String getMarathonCpu() {
        return System.getenv("MARATHON_APP_RESOURCE_CPUS");
    }

    /**
     * Fluent builder for this task's parameters. parameter is overridden to narrow the return type
     * so calls can be chained on Descriptor.
     */
    public static class Descriptor extends TaskDescriptor<PipelineWrapperTask> {

        public Descriptor() {
            super(PipelineWrapperTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor pipelineDescriptor(PipelineDescriptor pipelineDescriptor) {
            return parameter(PIPELINE_DESCRIPTOR, pipelineDescriptor);
        }

        public Descriptor threadsNumber(Integer value) {
            return parameter(THREADS_NUMBER, value);
        }
    }

}
