/*
 * Base workflow task that computes statistics over a directory of documents in up to two passes.
 * Each pass draws a fresh document iterator from readAndPrepareDocuments, which subclasses supply.
 * The optional raw pass feeds documents straight to the statistics calculators. The final pass
 * first runs the configured post-processors. Each pass writes under its own subdirectory of
 * outputDir and uses one shared context map, whose outputDir entry is overwritten by the later
 * pass. The nested Descriptor sets values under the same keys the @Parameter fields are bound to.
 */
package com.dorsadex.vds.nlp.statistics;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.processing.CompositeProcessor;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;

import java.io.IOException;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseCalculateStatisticsTask extends BaseProcessTask {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    public static final String PARAM_INPUT_DIR = "inputDir";
    public static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";
    public static final String PARAM_POST_PROCESSORS_CONFIGURATION = "postProcessorsDataConfiguration";
    public static final String PARAM_STATISTICS_CALCULATORS_CONFIGURATION = "statisticsCalculators";
    public static final String PARAM_CALCULATE_RAW_STATS = "calculateRawStatistics";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    @Parameter(PARAM_INPUT_DIR)
    protected String inputDir;
    @Parameter(PARAM_EVAL_META_DATA_DIR)
    protected String evalMetaDataDir;
    @Parameter(PARAM_POST_PROCESSORS_CONFIGURATION)
    protected List<Processor> processors = new ArrayList<>();
    @Parameter(PARAM_RESOURCES_DIR)
    protected String resourcesDir;
    @Parameter("outputDir")
    protected String outputDir;
    @Parameter(PARAM_STATISTICS_CALCULATORS_CONFIGURATION)
    protected List<StatisticsCalculator> statisticsCalculators = new ArrayList<>();
    @Parameter(PARAM_CALCULATE_RAW_STATS)
    protected boolean calculateRawStatistics = false;
    @Parameter("autoMLDocumentParser")
    protected AutoMLDocumentParser parser;


    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // The directory is published as a Path under the key resourcesPath on the shared
        // ComponentContext singleton, so it is visible beyond this task. A null resourcesDir
        // leaves the context as it is.
        if (resourcesDir != null) {
            ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
        }
    }

    /**
     * Failures are logged, not thrown, so the caller sees no exception. Any exception escaping the
     * raw pass also skips the final pass.
     */
    public void execute() {
        try {
            Map<String, Object> contextParameters = new HashMap<>();
            if (calculateRawStatistics) {
                calculateRawStatistics(contextParameters);
            }
            calculateFinalStatistics(contextParameters);
        } catch (Exception e) {
            logger.error("Statistics cannot be calculated.", e);
        }
    }

    private void calculateFinalStatistics(Map<String, Object> contextParameters) throws IOException {
        Iterator<Document> documents = readAndPrepareDocuments();
        // Creates statistics/final under outputDir, including missing parents. For outputDir /out,
        // the context receives /out/statistics/final.
        Path statsOutputDir = Files.createDirectories(Paths.get(outputDir, "statistics/final/"));
        contextParameters.put("outputDir", statsOutputDir.toString());
        CompositeStatisticsCalculator compositeStatisticsCalculator = new CompositeStatisticsCalculator(statisticsCalculators);
        CompositeProcessor compositeProcessor = new CompositeProcessor(processors);
        try {
            compositeStatisticsCalculator.init(contextParameters);
            compositeProcessor.init(contextParameters);

            while (documents.hasNext()) {
                try {
                    // A document that is not an AutoMLDocument fails this cast. Like any
                    // per-document error, it is logged and skipped, so the remaining documents are
                    // still counted.
                    AutoMLDocument document = (AutoMLDocument) documents.next();
                    compositeProcessor.process(document);
                    // The mode is switched only after processing, so the processors work on the
                    // document before it is marked read-only with gold elements shown for the
                    // calculators.
                    document.setMode(new DocumentMode()
                            .readOnly(true)
                            .showGoldElements(true)
                    );
                    compositeStatisticsCalculator.process(document);
                } catch (Exception e) {
                    logger.error("Error calculating final statistics for document.", e);
                }
            }
            // Totals are produced once, after every document has been fed, even when some
            // documents failed.
            compositeStatisticsCalculator.calculate();
        } finally {
            // This runs even when init, the document loop or calculate throws, so both composites
            // are always released. The processor composite is torn down first.
            compositeProcessor.destroy();
            compositeStatisticsCalculator.destroy();
        }
    }

    /**
     * Same flow as the final pass but without post-processors: documents go straight from the
     * iterator to the calculators, and results land in statistics/raw under outputDir.
     */
    void calculateRawStatistics(Map<String, Object> contextParameters) throws IOException {
        Iterator<Document> documents = readAndPrepareDocuments();
        Path statsOutputDir = Files.createDirectories(Paths.get(outputDir, "statistics/raw/"));
        contextParameters.put("outputDir", statsOutputDir.toString());
        // A new composite over the same configured calculator list that the final pass wraps
        // again.
        CompositeStatisticsCalculator compositeStatisticsCalculator = new CompositeStatisticsCalculator(statisticsCalculators);
        try {
            compositeStatisticsCalculator.init(contextParameters);

            while (documents.hasNext()) {
                try {
                    AutoMLDocument document = (AutoMLDocument) documents.next();
                    document.setMode(new DocumentMode()
                            .readOnly(true)
                            .showGoldElements(true)
                    );
                    compositeStatisticsCalculator.process(document);
                } catch (Exception e) {
                    logger.error("Error calculating raw statistics for document.", e);
                }
            }
            compositeStatisticsCalculator.calculate();
        } finally {
            compositeStatisticsCalculator.destroy();
        }
    }

    /**
     * Called once per pass, so it must return a fresh iterator each time. With raw statistics
     * enabled, the input is read twice.
     */
    protected abstract Iterator<Document> readAndPrepareDocuments();

    /**
     * Self-typed builder: D is the concrete descriptor, so each setter's unchecked cast lets
     * chained calls keep the subclass type, e.g. new
     * CalculateIeStatisticsTask.Descriptor().inputDir(dir).fields(list).
     */
    public static class Descriptor<D extends Descriptor> extends TaskDescriptor<BaseCalculateStatisticsTask> {
        public Descriptor(Class clazz) {
            super(clazz);
        }

        public D inputDir(String inputDir) {
            return (D) parameter(PARAM_INPUT_DIR, inputDir);
        }

        public D evalMetaDataDir(String setEvalMetaDataDir) {
            return (D) parameter(PARAM_EVAL_META_DATA_DIR, setEvalMetaDataDir);
        }

        public D documentParser(AutoMLDocumentParser documentParser) {
            return (D) parameter("autoMLDocumentParser", documentParser);
        }

        /**
         * Sets the given configuration string under the key bound to the processors field;
         * statisticsCalculators below does the same for the calculator list.
         */
        public D postProcessorsConfiguration(String postProcessorsDataConfiguration) {
            return (D) parameter(PARAM_POST_PROCESSORS_CONFIGURATION, postProcessorsDataConfiguration);
        }

        public D calculateRawStatistics(boolean calculateRawStatistics) {
            return (D) parameter(PARAM_CALCULATE_RAW_STATS, calculateRawStatistics);
        }

        public D statisticsCalculators(String statisticsCalculators) {
            return (D) parameter(PARAM_STATISTICS_CALCULATORS_CONFIGURATION, statisticsCalculators);
        }

        public D outputDir(String outputDir) {
            return (D) parameter("outputDir", outputDir);
        }

        public D resourcesDir(String resourcesDir) {
            return (D) parameter(PARAM_RESOURCES_DIR, resourcesDir);
        }
    }

}
