/*
 * Runs the processor lifecycle over a fixed list of processors. init and destroy go through the
 * shared LifecycleEventExecutor, while process calls each processor directly. The calls are meant
 * to come in the order init, then process for each document, then destroy.
 */
package com.dorsadex.nlp.uima.processing;

import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Passes each lifecycle step to every processor, in list order.
 */
public class CompositeProcessor {
    private static final Logger logger = LoggerFactory.getLogger(CompositeProcessor.class);

    private final List<Processor> processors = new ArrayList<>();
    private final LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();

    public CompositeProcessor(Collection<? extends Processor> processors) {
        // The processors are copied, so later changes to the passed collection do not affect this
        // composite.
        this.processors.addAll(processors);
    }

    public void init(Map<String, Object> params) {
        processors.forEach(processor -> eventExecutor.executeInit(processor, params));
    }

    @SuppressWarnings("unchecked")
    public void process(Document document) {
        // An exception from one processor stops the document there, and later processors do not
        // see it.
        processors.forEach(processor -> processor.process(document));
    }

    public void destroy() {
        processors.forEach(processor -> {
            try {
                // Each failure is caught and logged, so the remaining processors are still
                // destroyed.
                eventExecutor.executeDestroy(processor);
            } catch (Exception e) {
                logger.warn("Error during execution destroy on processor: {}", processor);
            }
        });
    }
}
