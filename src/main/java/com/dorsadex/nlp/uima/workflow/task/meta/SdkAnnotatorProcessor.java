/*
 * Runs a list of SDK annotators over each document under a time-limit executor. initialize must
 * run first. It publishes the resources directory through the shared ComponentContext, reorders
 * the annotators with AnnotatorSorter and fires each annotator's init lifecycle event. Only then
 * does it build the executor over that ordered list. process takes annotators from the executor's
 * controller one at a time, and destroy fires each annotator's destroy event before shutting the
 * executor down.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.annotator.AnnotatorSorter;
import com.dorsadex.nlp.uima.util.timeout.TimeLimitComponentExecutor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SdkAnnotatorProcessor implements AutoMLProcessor {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private String resourcesDir;
    private int timeout;
    private int numOfTimeoutsToBan;
    private boolean interruptOnTimeout;
    private List<Annotator<Document>> annotators;
    private TimeLimitComponentExecutor<Annotator<Document>> componentExecutor;

    private SdkAnnotatorProcessor() {
    }

    public SdkAnnotatorProcessor(Builder builder) {
        this.resourcesDir = builder.resourcesDir;
        this.timeout = builder.timeout;
        this.numOfTimeoutsToBan = builder.numOfTimeoutsToBan;
        this.interruptOnTimeout = builder.interruptOnTimeout;
        this.annotators = builder.annotators;
    }

    @OnInit
    public void initialize() {
        if (resourcesDir != null) {
            // Stored under the resourcesPath key of the process-wide ComponentContext instance,
            // before any annotator init below runs.
            ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
        }
        annotators = new AnnotatorSorter(annotators).sort();

        final LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();
        annotators.forEach(a -> eventExecutor.executeInit(a, Collections.emptyMap()));

        // The timeout value is passed as the check period in seconds; numOfTimeoutsToBan and
        // interruptOnTimeout go to the executor unchanged.
        componentExecutor = new TimeLimitComponentExecutor.Builder<>(annotators)
                .checkPeriod(timeout, TimeUnit.SECONDS)
                .numOfTimeoutsToBan(numOfTimeoutsToBan)
                .interruptOnTimeout(interruptOnTimeout)
                .build();
    }

    @Override
    public void process(Document document) {
        componentExecutor.execute(controller -> {
            Optional<Annotator<Document>> next = controller.poll();
            // The executor decides which annotators the controller hands out and when the loop
            // ends; this loop only reports each outcome back.
            while (next.isPresent()) {
                Annotator<Document> annotator = next.get();
                try {
                    annotator.process(document);
                    controller.onCompleted(annotator);
                } catch (Exception e) {
                    logger.error("Error during annotator usage:", e);
                    controller.onError(annotator);
                }
                next = controller.poll();
            }
        });
        // Called once per document, after the loop has finished.
        componentExecutor.onDocumentCompleted();
    }

    @OnDestroy
    public void destroy() {
        final LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();
        annotators.forEach(a -> eventExecutor.executeDestroy(a, Collections.emptyMap()));
        componentExecutor.destroy();
    }

    public static class Builder {
        private String resourcesDir;
        /**
         * These defaults apply when the matching setter is not called or receives null: 60
         * seconds, 3 timeouts and no interrupt.
         */
        private int timeout = 60;
        private int numOfTimeoutsToBan = 3;
        private boolean interruptOnTimeout = false;
        private List<Annotator<Document>> annotators;

        public Builder resourcesDir(String resourcesDir) {
            this.resourcesDir = resourcesDir;
            return this;
        }

        public Builder timeout(Integer timeout) {
            if (timeout != null) {
                this.timeout = timeout;
            }
            return this;
        }

        public Builder numOfTimeoutsToBan(Integer numOfTimeoutsToBan) {
            if (numOfTimeoutsToBan != null) {
                this.numOfTimeoutsToBan = numOfTimeoutsToBan;
            }
            return this;
        }

        public Builder interruptOnTimeout(boolean interruptOnTimeout) {
            this.interruptOnTimeout = interruptOnTimeout;
            return this;
        }

        /**
         * initialize later reassigns the processor's field to the result of sorting this list.
         */
        public Builder annotators(List<Annotator<Document>> annotators) {
            this.annotators = annotators;
            return this;
        }

        public SdkAnnotatorProcessor build() {
            return new SdkAnnotatorProcessor(this);
        }
    }
}
