/*
 * Computes accuracy/rate points from document results and stores them as Point rows for an
 * execution. calculate builds a ScoreAccuracyMapper over the results, passes it to
 * AccuracyRatePointCalculator and hands the points to save; save is also called directly when the
 * points come from a CSV file.
 */
package com.dorsadex.ml.statistics.service.impl;

import com.dorsadex.ml.statistics.dao.PointRepository;
import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.pr.Field;
import com.dorsadex.ml.statistics.domain.pr.Point;
import com.dorsadex.ml.statistics.service.IPointService;
import com.dorsadex.vds.statistics.math.pr.impl.AccuracyRatePointCalculator;
import com.dorsadex.vds.statistics.math.pr.impl.ScoreAccuracyMapper;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.DefaultTransactionDefinition;

/**
 * Service for calculating and saving accuracy rate points.
 */
@Service
public class PointService implements IPointService {

    private static final Logger LOG = LoggerFactory.getLogger(PointService.class);

    @Autowired
    private PointRepository pointRepository;

    @Autowired
    private PlatformTransactionManager transactionManager;

    @Override
    public void calculate(List<DocumentResult> documentResults, Execution execution, Map<String, Field> fields) {
        long startTime = System.nanoTime();

        LOG.info("Start calculate points for execution id {}", execution.getId());
        // The mapper and calculator are built fresh for each call from the given results, so no
        // state carries over between executions.
        ScoreAccuracyMapper scoreAccuracyMapper = new ScoreAccuracyMapper(documentResults);
        AccuracyRatePointCalculator accuracyRatePointCalculator = new AccuracyRatePointCalculator(scoreAccuracyMapper);
        List<DocumentPoint> points = accuracyRatePointCalculator.calculate();
        // The logged time covers only the calculation; save logs its own timing.
        LOG.info("Finish calculate points for execution id {}, {} ms", execution.getId(), TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS));
        save(points, execution);
    }

    /**
     * Stores one Point row per given point, all inside a single transaction; an empty list commits
     * with no rows. Every stored point is marked as selected for both the PR and the
     * automation-rate views.
     */
    public void save(List<DocumentPoint> points, Execution execution) {
        long startTime = System.nanoTime();

        LOG.info("Start saving points for execution id {}", execution.getId());
        DefaultTransactionDefinition def = new DefaultTransactionDefinition();
        TransactionStatus ts = transactionManager.getTransaction(def);
        try {
            // Each model point's values are copied field by field onto a new entity tied to the
            // execution.
            points.stream().forEach(point ->
                pointRepository.save(new Point()
                        .setPrecision(point.getPrecision())
                        .setRecall(point.getRecall())
                        .setAccuracy(point.getAccuracy())
                        .setRate(point.getRate())
                        .setTp(point.getTp())
                        .setFp(point.getFp())
                        .setFn(point.getFn())
                        .setTn(point.getTn())
                        .setSelectedForPR(true)
                        .setSelectedForAutomationRate(true)
                        .setExecution(execution)));
        } catch (RuntimeException | Error e) {
            // Rollback completes the status, so the finally block only logs and the exception
            // reaches the caller.
            transactionManager.rollback(ts);
            throw e;
        } finally {
            // Only the success path reaches this commit, after pending writes have been flushed
            // through the current transaction.
            if (!ts.isCompleted()) {
                transactionManager.getTransaction(def).flush();
                transactionManager.commit(ts);
            }
            LOG.info("Finish saving points for execution id {}, {} ms", execution.getId(), TimeUnit.MILLISECONDS.convert(System.nanoTime() - startTime, TimeUnit.NANOSECONDS));
        }
    }
}
