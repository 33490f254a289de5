/*
 * Runs a fixed list of statistics calculators through one lifecycle. init passes the parameters to
 * each calculator via the shared LifecycleEventExecutor. process stores every calculator's result
 * for a document under that calculator, and calculate hands each calculator the list of its own
 * results in the order documents were processed. destroy runs the destroy step on each calculator
 * and logs failures, so later calculators are still destroyed.
 */
package com.dorsadex.vds.nlp.statistics;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;
import com.dorsadex.vds.sdk.api.nlp.statistics.StatisticsCalculator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeStatisticsCalculator {
    private static final Logger logger = LoggerFactory.getLogger(CompositeStatisticsCalculator.class);

    private Collection<StatisticsCalculator> calculators = new ArrayList<>();

    /**
     * Grows with every process call and is never cleared here, so calling calculate again includes
     * all earlier documents; a calculator with no results gets an empty list.
     */
    private ListMultimap<StatisticsCalculator, DocumentResult> results = ArrayListMultimap.create();

    private LifecycleEventExecutor eventExecutor = LifecycleEventExecutor.getInstance();

    public CompositeStatisticsCalculator(Collection<StatisticsCalculator> initialCalculators){
        this.calculators.addAll(initialCalculators);
    }

    public void init(Map<String, Object> params) {
        calculators.forEach(calculator -> eventExecutor.executeInit(calculator, params));
    }

    public void process(Document document) {
        calculators.forEach(calculator -> results.put(calculator, calculator.process(document)));
    }

    public void calculate() {
        calculators.forEach(calculator -> calculator.calculate(results.get(calculator)));
    }

    public void destroy() {
        calculators.forEach(calculator -> {
            try {
                eventExecutor.executeDestroy(calculator);
            } catch (Exception e) {
                logger.warn("Error during execution destroy on calculator: {}", calculator.toString());
            }
        });
    }
}
