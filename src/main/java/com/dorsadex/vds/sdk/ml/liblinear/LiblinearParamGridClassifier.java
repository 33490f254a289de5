/*
 * Describes a grid of liblinear solvers and costs to search, as argument strings or argument and
 * explanation pairs. The inherited settings are left unset apart from quiet mode, so each
 * combination's -s and -c arguments carry the searched values. HyperparameterCombinationGenerator
 * does the combining, given the solver arguments first and the cost arguments second, each in list
 * order.
 */
package com.dorsadex.vds.sdk.ml.liblinear;

import com.dorsadex.automl.nlp.hpo.mlalgorithm.parameters.RealMultipliedRange;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.ml.ParamGridClassifier;
import com.dorsadex.vds.sdk.api.nlp.classifier.ParametersCombinationDefinition;
import com.dorsadex.vds.sdk.api.nlp.util.HyperparameterCombinationGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A liblinear classifier with a grid of costs (-c) and solvers (-s) to search. Each grid entry is
 * a liblinear argument string such as "-s 2 -c 0.5".
 */
@Api
@Experimental
public class LiblinearParamGridClassifier extends LiblinearClassifier implements ParamGridClassifier {

    private static final long serialVersionUID = 1L;

    private final List<Double> costs;
    private final List<Solver> solverTypes;

    private LiblinearParamGridClassifier(Builder builder) {
        // The subclass builder's values never reach the base class: it gets a fresh builder with
        // only quiet mode on.
        super(new LiblinearClassifier.Builder().quietMode());
        this.costs = builder.costs;
        this.solverTypes = builder.solverTypes;
    }

    @Override
    public boolean isParamGridAvailable() {
        // True when either list has entries, so a builder built with no calls gives false.
        return !costs.isEmpty() || !solverTypes.isEmpty();
    }

    @Override
    public Collection<String> getParamGridCombinations() {
        List<String> solverArgs = new ArrayList<>();
        solverTypes.forEach(solver -> solverArgs.add("-s " + solver.getId()));
        List<String> costArgs = new ArrayList<>();
        // Costs print through Double.toString, so 0.5 gives "-c 0.5" and a cost of 1 gives "-c
        // 1.0".
        costs.forEach(cost -> costArgs.add("-c " + cost));
        return HyperparameterCombinationGenerator.generateArgsCombinations(solverArgs, costArgs);
    }

    @Override
    public List<ParametersCombinationDefinition> getParamGridCombinationsWithExplanation() {
        List<ParametersCombinationDefinition> solverArgs = new ArrayList<>();
        solverTypes.forEach(solver -> solverArgs.add(
                new ParametersCombinationDefinition("-s " + solver.getId(), "solver=" + solver.name())));
        List<ParametersCombinationDefinition> costArgs = new ArrayList<>();
        costs.forEach(cost -> costArgs.add(new ParametersCombinationDefinition("-c " + cost, "cost=" + cost)));
        return HyperparameterCombinationGenerator.generateArgsWithDefinitionCombinations(solverArgs, costArgs);
    }

    public static class Builder {

        private List<Double> costs = new ArrayList<>();
        private List<Solver> solverTypes = new ArrayList<>();

        public Builder cost(RealMultipliedRange costRange) {
            // Replaces any earlier costs rather than adding to them, keeping the list from
            // getRange as given.
            this.costs = costRange.getRange();
            return this;
        }

        public Builder solverTypes(List<Solver> solverTypes) {
            // Copied, so the caller's list can change afterwards without affecting the grid.
            this.solverTypes = new ArrayList<>(solverTypes);
            return this;
        }

        public LiblinearParamGridClassifier build() {
            return new LiblinearParamGridClassifier(this);
        }
    }
}
