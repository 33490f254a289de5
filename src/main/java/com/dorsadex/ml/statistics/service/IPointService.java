/*
 * Contract for calculating points from a list of document results for an execution, given a map of
 * fields keyed by string.
 */
package com.dorsadex.ml.statistics.service;

import com.dorsadex.ml.statistics.domain.Execution;
import com.dorsadex.ml.statistics.domain.pr.Field;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;

import java.util.List;
import java.util.Map;

public interface IPointService {
    void calculate(List<DocumentResult> docs, Execution execution, Map<String, Field> fields);
}
