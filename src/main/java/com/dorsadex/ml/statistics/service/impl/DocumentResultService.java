/*
 * Persists an execution's evaluation results from a results directory, doing nothing when the
 * document_result table is absent. If the directory holds accuracy-rate-chart.csv, the precomputed
 * accuracy/rate points are read and stored through PointService. Otherwise document results are
 * loaded and stored with their fields, field results and scores, after which accuracy points and
 * per-field precision/recall points are calculated and saved. saveDocumentResults has to run
 * first, because it returns the saved Field entities keyed by name, which the two later steps link
 * their rows to. Each saving step runs in its own programmatic transaction that is rolled back and
 * rethrown on failure.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.DocumentResultRepository;
import com.dorsadex.ml.statistics.dao.ExecutionRepository;
import com.dorsadex.ml.statistics.dao.FieldPointRepository;
import com.dorsadex.ml.statistics.dao.FieldRepository;
import com.dorsadex.ml.statistics.dao.FieldResultRepository;
import com.dorsadex.ml.statistics.dao.FieldResultScoreRepository;
import com.dorsadex.ml.statistics.dao.FieldRunRepository;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.pr.Field;
import com.dorsadex.ml.statistics.domain.pr.FieldResultScore;
import com.dorsadex.ml.statistics.domain.pr.FieldRun;
import com.dorsadex.ml.statistics.exception.ReadFromFileFailureException;
import com.dorsadex.ml.statistics.learner.reader.StatisticsFileReader;
import com.dorsadex.ml.statistics.learner.reader.impl.CSVDocumentStatisticsFileReader;
import com.dorsadex.ml.statistics.service.DBService;
import com.dorsadex.ml.statistics.service.IDocumentResultService;
import com.dorsadex.vds.statistics.math.pr.FieldResultReader;
import com.dorsadex.vds.statistics.math.pr.impl.DocumentResultsLoader;
import com.dorsadex.vds.statistics.math.pr.impl.JsonFieldResultReader;
import com.dorsadex.vds.statistics.math.pr.impl.PrPerFieldCalculator;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.FieldPoint;
import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

@Service
public class DocumentResultService implements IDocumentResultService {

    private static final Logger LOG = LoggerFactory.getLogger(DocumentResultService.class);

    /**
     * Run name for the per-field run that covers every result of a field regardless of fold.
     */
    public static final String DEFAULT_FIELD_RUN_NAME = "combined";

    @Autowired
    private FieldResultRepository fieldResultRepository;

    @Autowired
    private FieldResultScoreRepository fieldResultScoreRepository;

    @Autowired
    private ExecutionRepository executionRepository;

    @Autowired
    private DocumentResultRepository documentResultRepository;

    @Autowired
    private FieldRepository fieldRepository;

    @Autowired
    private FieldPointRepository fieldPointRepository;

    @Autowired
    private FieldRunRepository fieldRunRepository;

    @Autowired
    private PointService pointService;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Autowired
    private DBService dbService;

    //TODO: inject these two readers
    private FieldResultReader fieldResultReader = new JsonFieldResultReader();

    /**
     * Created directly rather than injected, and shared by every call to save.
     */
    private DocumentResultsLoader documentResultsLoader = new DocumentResultsLoader();

    @Override
    public void save(Execution execution, Path path) {
        // A missing table only produces a warning; the method then saves nothing and returns
        // normally.
        if (!dbService.checkIfTableExists("document_result")) {
            LOG.warn("document_result doesn't exist. Skip saving document results!");
        } else {
            // The CSV is looked up directly inside the given results directory.
            Path accuracyRatePointFilePath = path.resolve("accuracy-rate-chart.csv");
            if (Files.exists(accuracyRatePointFilePath)) {
                LOG.info("Local Accuracy Rate .csv found. Points will be loaded from file.");
                StatisticsFileReader<List<DocumentPoint>> reader = new CSVDocumentStatisticsFileReader();
                try {
                    List<DocumentPoint> points = reader.read(accuracyRatePointFilePath);
                    pointService.save(points, execution);
                } catch (IOException e) {
                    // The checked IOException becomes an unchecked ReadFromFileFailureException
                    // carrying only the original message.
                    throw new ReadFromFileFailureException(e.getMessage());
                }
            } else {
                LOG.info("Local Accuracy Rate .csv not found. Points will calculated.");

                LOG.info("Save model results for execution id {}", execution.getId());
                // Results are loaded from the directory only on this branch; the CSV branch never
                // reads them.
                List<DocumentResult> documentResults = documentResultsLoader.load(path);
                Map<String, Field> fields = saveDocumentResults(execution, documentResults);
                pointService.calculate(documentResults, execution, fields);
                savePerFieldPrPoints(execution, fields, documentResults);
            }
        }
    }

    /**
     * The fields map acts as a cache, so each distinct field name gets one Field row per call,
     * created the first time it is seen. For example, two documents that each have "date" and
     * "total" produce 2 Field rows, 4 FieldResult rows and one score row per class per field
     * result.
     */
    private Map<String, Field> saveDocumentResults(Execution execution, List<DocumentResult> documentResults) {
        Map<String, Field> fields = new HashMap<>();

        long startTime = System.nanoTime();

        LOG.info("Start saving document results for execution id {}", execution.getId());
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        // Under the default definition (PROPAGATION_REQUIRED) this joins a transaction already
        // active on the thread, or starts a new one.
        TransactionStatus ts = transactionManager.getTransaction(def);
        try {
            documentResults.forEach(documentResult -> {
                        // Fully qualified names are used because the imported DocumentResult and
                        // FieldResult are the math model classes, not the entities.
                        com.dorsadex.ml.statistics.domain.pr.DocumentResult savedDocumentResult = documentResultRepository.save(
                                new com.dorsadex.ml.statistics.domain.pr.DocumentResult(documentResult.getDocId(), execution));

                        documentResult.getFieldResults().forEach(fieldResult -> {
                            String fieldName = fieldResult.getName();
                            if (!fields.containsKey(fieldName)) {
                                fields.put(fieldName, fieldRepository.save(new com.dorsadex.ml.statistics.domain.pr.Field(fieldName, execution)));
                            }

                            com.dorsadex.ml.statistics.domain.pr.FieldResult savedFieldResult = fieldResultRepository.save(
                                    new com.dorsadex.ml.statistics.domain.pr.FieldResult()
                                            .setField(fields.get(fieldName))
                                            .setExtracted(fieldResult.getExtracted())
                                            .setGold(fieldResult.getGold())
                                            .setExtractedValue(fieldResult.getExtractedValue())
                                            .setGoldValue(fieldResult.getGoldValue())
                                            .setFoldName(fieldResult.getFoldName())
                                            .setDocumentResult(savedDocumentResult));
                            // One FieldResultScore row is saved for each class name in the
                            // result's score map.
                            fieldResult.getScores().forEach((className, value) ->
                                    fieldResultScoreRepository.save(new FieldResultScore(className, value, savedFieldResult)));
                        });
                    }
            );
        } catch (RuntimeException | Error e) {
            // After rollback the status is completed, so the finally block skips the commit and
            // the original exception propagates.
            transactionManager.rollback(ts);
            throw e;
        } finally {
            // Reached with an incomplete status only on success; the current transaction is
            // obtained again with the same definition so pending writes can be flushed before the
            // commit.
            if (!ts.isCompleted()) {
                transactionManager.getTransaction(def).flush();
                transactionManager.commit(ts);
            }
            // Elapsed time is logged whether the save succeeded or failed.
            LOG.info("Finish saving document results for execution id {}, {} ms", execution.getId(), TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS));
        }

        return fields;
    }

    private void savePerFieldPrPoints(Execution execution, Map<String, Field> fields, List<DocumentResult> documentResults) {
        // All field results from all documents are grouped by field name, so each field's
        // precision/recall is computed over the whole execution.
        Map<String, List<FieldResult>> groupedFieldResults = documentResults.stream()
                .flatMap(documentResult -> documentResult.getFieldResults().stream())
                .collect(Collectors.groupingBy(FieldResult::getName));

        // One calculator instance is reused for every field and fold.
        PrPerFieldCalculator prPerFieldCalculator = new PrPerFieldCalculator();

        long startTime = System.nanoTime();

        LOG.info("Start saving per field pr points for execution id {}", execution.getId());
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus ts = transactionManager.getTransaction(def);
        try {
            groupedFieldResults.entrySet().forEach(group -> {
                // The name here comes from the same getName used when saveDocumentResults built
                // the map, so each group finds its saved Field.
                Field field = fields.get(group.getKey());
                List<FieldResult> fieldResults = group.getValue();
                // Results whose fold name is null or empty are left out of the fold groups but
                // still counted in the combined run. For field "date" with 3 results in fold f1, 2
                // in f2 and 1 with no fold, three runs are saved: f1 (3), f2 (2) and combined (6).
                Map<String, List<FieldResult>> foldResults = fieldResults.stream().filter(fieldResult -> StringUtils.isNotEmpty(fieldResult.getFoldName()))
                        .collect(Collectors.groupingBy(FieldResult::getFoldName));
                // Added after the fold grouping, so a fold that is literally named "combined" is
                // replaced by the list of all results.
                foldResults.put(DEFAULT_FIELD_RUN_NAME, fieldResults);
                foldResults.entrySet().forEach(entry -> {
                    Set<FieldPoint> fieldPoints = prPerFieldCalculator.calculate(entry.getValue());
                    FieldRun fieldRun = fieldRunRepository.save(
                            new FieldRun(entry.getKey(), field));
                    // Each point is linked to its run and also directly to the execution.
                    fieldPointRepository.saveAll(fieldPoints.stream().map(point -> new com.dorsadex.ml.statistics.domain.pr.FieldPoint()
                            .setPrecision(point.getPrecision())
                            .setRecall(point.getRecall())
                            .setTp(point.getTp())
                            .setFp(point.getFp())
                            .setFn(point.getFn())
                            .setTn(point.getTn())
                            .setScore(point.getScore())
                            .setFieldRun(fieldRun)
                            .setExecution(execution)).collect(Collectors.toList()));
                });
            });
        } catch (RuntimeException | Error e) {
            // Rollback marks the status completed, so the finally block does not also commit.
            transactionManager.rollback(ts);
            throw e;
        } finally {
            // Same commit path as in saveDocumentResults: flush through the current transaction,
            // then commit.
            if (!ts.isCompleted()) {
                transactionManager.getTransaction(def).flush();
                transactionManager.commit(ts);
            }
            LOG.info("Finish saving per field pr points for execution id {}, {} ms", execution.getId(), TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS));
        }
    }
}
