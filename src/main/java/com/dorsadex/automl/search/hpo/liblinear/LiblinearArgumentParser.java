/*
 * Parses the argument array once, in the constructor, into fields that parseParameter and
 * parseBias later turn into a liblinear Parameter and a bias. Each recognised flag takes the next
 * array element as its value. An unknown flag is passed over by a single step, so its value is
 * read as an argument on the next step.
 */
package com.dorsadex.automl.search.hpo.liblinear;

import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.SolverType;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads liblinear training arguments as the liblinear train command takes them: -s solver (default
 * 1), -c cost (1), -p epsilon of SVR (0.1), -e tolerance (by solver), -B bias (-1: none) and -wN
 * weight of label N. Weights of non-numeric labels and other flags are left to the trainer that
 * knows them.
 */
public class LiblinearArgumentParser {

    private int solver = 1;
    private double cost = 1;
    private double p = 0.1;
    /**
     * Boxed so that null can mean that -e was not given, which parseParameter replaces by the
     * solver's default tolerance.
     */
    private Double eps;
    private double bias = -1;
    /**
     * Parallel lists: the weight at index i belongs to the label at index i, because both are
     * added in the same step.
     */
    private final List<Integer> weightLabels = new ArrayList<>();
    private final List<Double> weights = new ArrayList<>();

    public LiblinearArgumentParser(String[] arguments) {
        for (int i = 0; i < arguments.length; i++) {
            String argument = arguments[i];
            // Only the -w branch checks this, so a -w flag with nothing after it is skipped.
            boolean hasValue = i + 1 < arguments.length;
            switch (argument) {
                case "-s":
                    solver = Integer.parseInt(arguments[++i]);
                    break;
                case "-c":
                    cost = Double.parseDouble(arguments[++i]);
                    break;
                case "-p":
                    p = Double.parseDouble(arguments[++i]);
                    break;
                case "-e":
                    eps = Double.parseDouble(arguments[++i]);
                    break;
                case "-B":
                    bias = Double.parseDouble(arguments[++i]);
                    break;
                default:
                    // For "-w1 2.5", label 1 gets weight 2.5. For "-wpos 3", the "3" is still
                    // consumed but nothing is recorded.
                    if (argument.startsWith("-w") && hasValue) {
                        String label = argument.substring(2);
                        String weight = arguments[++i];
                        if (label.matches("-?\\d+")) {
                            weightLabels.add(Integer.parseInt(label));
                            weights.add(Double.parseDouble(weight));
                        }
                    }
            }
        }
    }

    public Parameter parseParameter() {
        SolverType solverType = SolverType.getById(solver);
        // The tolerance is chosen once the solver is known; for example, with no -e and solver
        // L2R_L2LOSS_SVR it is 0.001.
        Parameter parameter = new Parameter(solverType, cost, eps != null ? eps : defaultEps(solverType), p);
        // Class weights are set only when at least one numeric -w label was read; otherwise the
        // Parameter keeps its own weights.
        if (!weights.isEmpty()) {
            parameter.setWeights(weights.stream().mapToDouble(Double::doubleValue).toArray(),
                    weightLabels.stream().mapToInt(Integer::intValue).toArray());
        }
        return parameter;
    }

    public double parseBias() {
        return bias;
    }

    /**
     * The stopping tolerance liblinear uses when -e is not given.
     */
    private static double defaultEps(SolverType solverType) {
        switch (solverType) {
            case L2R_LR:
            case L2R_L2LOSS_SVC:
            case L1R_L2LOSS_SVC:
            case L1R_LR:
                return 0.01;
            case L2R_L2LOSS_SVR:
                return 0.001;
            default:
                // Every solver not listed above falls to 0.1.
                return 0.1;
        }
    }
}
