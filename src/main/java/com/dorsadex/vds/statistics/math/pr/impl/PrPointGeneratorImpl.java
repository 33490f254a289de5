/*
 * Evaluates each threshold combination from a ThresholdsGenerator against the same documents,
 * giving one DocumentPoint per combination. The points are computed on a parallel stream that
 * shares one PrPointCalculator. The no-argument constructor uses
 * UniformDistributionThresholdGenerator.
 */
package com.dorsadex.vds.statistics.math.pr.impl;

import com.dorsadex.vds.statistics.math.pr.PrPointGenerator;
import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;
import com.dorsadex.vds.statistics.math.pr.model.Thresholds;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@Deprecated
public class PrPointGeneratorImpl implements PrPointGenerator {
    private ThresholdsGenerator generator;

    public PrPointGeneratorImpl() {
        this(new UniformDistributionThresholdGenerator());
    }

    public PrPointGeneratorImpl(ThresholdsGenerator generator) {
        this.generator = generator;
    }

    @Override
    public List<DocumentPoint> generate(List<DocumentResult> documentResults, List<String> fields) {
        // The generator gets its own copy of the field list, so it cannot reorder or change the
        // caller's list.
        Set<Thresholds> combinations = generator.generate(documentResults, new ArrayList<>(fields));
        PrPointCalculator pointCalculator = new PrPointCalculator(documentResults, fields);

        return combinations.parallelStream()
                .map(pointCalculator::calculate)
                .collect(Collectors.toList());
    }
}
