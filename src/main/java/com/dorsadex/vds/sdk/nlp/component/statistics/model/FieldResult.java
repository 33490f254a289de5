/*
 * Holds the outcome of comparing one field by name: the gold and extracted StatisticsField of that
 * name and the result types given to the pair. All four values are set once in the constructor and
 * are only read afterwards.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.model;

import java.util.List;

/**
 * One gold field paired with one extracted field of the same name (either may be missing).
 */
public class FieldResult {

    private final String name;
    private final StatisticsField gold;
    private final StatisticsField extracted;
    private final List<ResultType> resultTypes;

    public FieldResult(String name, StatisticsField gold, StatisticsField extracted, List<ResultType> resultTypes) {
        this.name = name;
        this.gold = gold;
        this.extracted = extracted;
        // The list is stored as passed, not copied, so the caller and getResultTypes share one
        // list.
        this.resultTypes = resultTypes;
    }

    public String getName() {
        return name;
    }

    public StatisticsField getGold() {
        return gold;
    }

    public StatisticsField getExtracted() {
        return extracted;
    }

    public List<ResultType> getResultTypes() {
        return resultTypes;
    }
}
