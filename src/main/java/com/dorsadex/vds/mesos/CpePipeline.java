/*
 * Runs a UIMA collection reader through an aggregate of analysis engines in a CPE and blocks the
 * caller until the CPE finishes or aborts. A private listener gathers per-document exceptions and
 * clears a processing flag under its own monitor, and runPipeline waits on that monitor. Once
 * woken, the first gathered exception is rethrown.
 */
package com.dorsadex.vds.mesos;

import com.dorsadex.vds.mesos.marathon.MarathonUtil;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UIMAException;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionProcessingEngine;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.collection.EntityProcessStatus;
import org.apache.uima.collection.StatusCallbackListener;
import org.apache.uima.collection.metadata.CpeDescriptorException;
import org.apache.uima.fit.cpe.CpeBuilder;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.cleartk.util.ViewUriUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXException;

public final class CpePipeline {

    private static final Logger logger = LoggerFactory.getLogger(CpePipeline.class);

    private CpePipeline() {
    }

    public static void runPipeline(CollectionReaderDescription readerDesc, AnalysisEngineDescription... descs)
            throws UIMAException, SAXException, CpeDescriptorException, IOException {
        // The thread count comes from MarathonUtil.getCpus().
        runPipeline(readerDesc, MarathonUtil.getCpus(), descs);
    }

    public static void runPipeline(CollectionReaderDescription readerDesc, int threadsNumber, AnalysisEngineDescription... descs)
            throws UIMAException, SAXException, CpeDescriptorException, IOException {

        // The descriptions are combined into one aggregate engine that runs them in the given
        // order.
        AnalysisEngineDescription aaeDesc = AnalysisEngineFactory.createEngineDescription(descs);
        CpeBuilder builder = new CpeBuilder();
        builder.setReader(readerDesc);
        builder.setAnalysisEngine(aaeDesc);
        builder.setMaxProcessingUnitThreadCount(threadsNumber);

        StatusCallbackListenerImpl status = new StatusCallbackListenerImpl();
        // The listener is registered when the CPE is created, before process(), so no completion
        // callback can be missed.
        CollectionProcessingEngine engine = builder.createCpe(status);
        // In UIMA a CPE processes on its own threads and process() returns at once, which is why
        // the wait below is needed.
        engine.process();

        // Blocks until the CPE is finished
        try {
            synchronized (status) {
                // If completion already happened, the flag is false and no wait occurs. The loop
                // also re-checks after spurious wakeups.
                while (status.isProcessing) {
                    status.wait();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the method then goes on to the exception check even
            // though the CPE may still be running.
            Thread.currentThread().interrupt();
        }
        if (!status.exceptions.isEmpty()) {
            // Only the first exception becomes the cause; any others are not reported.
            throw new AnalysisEngineProcessException(status.exceptions.get(0));
        }
    }

    private static class StatusCallbackListenerImpl implements StatusCallbackListener {
        /**
         * Filled by entityProcessComplete and read by runPipeline after the wait ends.
         */
        private final List<Exception> exceptions = new ArrayList<>();
        /**
         * Guarded by this listener's monitor, which runPipeline waits on.
         */
        private boolean isProcessing = true;

        @Override
        public void entityProcessComplete(CAS cas, EntityProcessStatus status) {
            if (status.isException()) {
                exceptions.addAll(status.getExceptions());
            }
            logEntityProcessComplete(cas);
        }

        @Override
        public void aborted() {
            synchronized (this) {
                // aborted and collectionProcessComplete both clear the flag at most once, and
                // whichever runs first wakes the waiting thread.
                if (isProcessing) {
                    isProcessing = false;
                    notifyAll();
                }
            }
        }

        @Override
        public void batchProcessComplete() {
        }

        @Override
        public void collectionProcessComplete() {
            synchronized (this) {
                if (isProcessing) {
                    isProcessing = false;
                    notifyAll();
                }
            }
            logger.info("Collection process complete");
        }

        @Override
        public void initializationComplete() {
        }

        @Override
        public void paused() {
        }

        @Override
        public void resumed() {
        }

        private void logEntityProcessComplete(CAS cas) {
            try {
                // Depends on the reader having set a view URI. Failures are swallowed so that
                // logging cannot disturb processing.
                URI uri = ViewUriUtil.getURI(cas.getJCas());
                logger.info("Complete processing file {}", uri);
            } catch (Exception e) {
                //ignore
            }
        }
    }
}
