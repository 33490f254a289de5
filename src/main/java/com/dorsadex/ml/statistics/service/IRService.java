/*
 * Contract for running the aggregation script for a group id; any exception may propagate.
 */
package com.dorsadex.ml.statistics.service;

public interface IRService {

    void callAggregationScript(long groupId) throws Exception;
}
