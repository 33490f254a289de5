/*
 * Contract for building the set of per-field threshold combinations that PrPointGeneratorImpl
 * evaluates against document results.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.Thresholds;

import java.util.List;
import java.util.Set;

@Deprecated
public interface ThresholdsGenerator {
    Set<Thresholds> generate(List<DocumentResult> documentResults, List<String> fields);
}
