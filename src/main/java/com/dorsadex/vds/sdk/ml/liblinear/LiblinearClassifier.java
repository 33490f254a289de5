/*
 * Holds liblinear training settings and also trains and predicts in-process through de.bwaldvogel
 * liblinear. fit reads an SVM file into a Problem via readProblem, shifting zero-based indexes up
 * by one and adding a bias column when set, then trains with defaults for unset options and stores
 * the Model. predict needs that stored model: it turns a record's features into sorted
 * FeatureNodes, adds the same bias column, and maps probabilities or decision values onto the
 * model's labels. The nested Solver enum links each liblinear solver type to the tolerance used
 * when none is given.
 */
package com.dorsadex.vds.sdk.ml.liblinear;

import com.dorsadex.automl.util.CommonUtils;
import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.ml.Prediction;
import com.dorsadex.vds.sdk.api.ml.PredictionResult;
import com.dorsadex.vds.sdk.api.ml.dataset.DatasetFormatType;
import com.dorsadex.vds.sdk.api.ml.dataset.Record;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;

import de.bwaldvogel.liblinear.FeatureNode;
import de.bwaldvogel.liblinear.Linear;
import de.bwaldvogel.liblinear.Model;
import de.bwaldvogel.liblinear.Parameter;
import de.bwaldvogel.liblinear.Problem;
import de.bwaldvogel.liblinear.SolverType;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Liblinear classifier settings, named as liblinear's train options (-s, -c, -e, -p, -B, -v, -C,
 * -wi, -q). Unset options keep liblinear's defaults. The classifier also trains on an SVM-format
 * file and predicts records itself, through de.bwaldvogel liblinear.
 */
@Api
@Experimental
public class LiblinearClassifier implements Classifier, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used by both fit and predict when no solver is set, so both agree on whether the model is a
     * regression.
     */
    private static final Solver DEFAULT_SOLVER = Solver.L2R_L2LOSS_SVC_DUAL;
    private static final double DEFAULT_COST = 1;
    private static final double DEFAULT_LOSS_EPSILON = 0.1;
    /**
     * A negative bias means no bias column; readProblem and predict add one only when the bias is
     * zero or more.
     */
    private static final double NO_BIAS = -1;

    private Solver solver;
    private Double cost;
    private Double tolerance;
    private Double lossEpsilon;
    private Double bias;
    private Integer cvFolds;
    private boolean findC;
    /**
     * Kept for callers that read the settings; fit does not pass it to liblinear.
     */
    private Map<String, Double> classWeights;
    private boolean quietMode;

    /**
     * Null until a fit succeeds, and predict throws until then; a failed fit leaves any earlier
     * model in place.
     */
    private Model model;

    /**
     * The class weight map is the builder's own map, not a copy, so later classWeight calls on
     * that builder also change this classifier's weights.
     */
    protected LiblinearClassifier(Builder builder) {
        this.solver = builder.solver;
        this.cost = builder.cost;
        this.tolerance = builder.tolerance;
        this.lossEpsilon = builder.lossEpsilon;
        this.bias = builder.bias;
        this.cvFolds = builder.cvFolds;
        this.findC = builder.findC;
        this.classWeights = builder.classWeights;
        this.quietMode = builder.quietMode;
    }

    public Solver getSolver() {
        return solver;
    }

    public Double getCost() {
        return cost;
    }

    public Double getTolerance() {
        return tolerance;
    }

    public Double getLossEpsilon() {
        return lossEpsilon;
    }

    public Double getBias() {
        return bias;
    }

    public Integer getCvFolds() {
        return cvFolds;
    }

    public boolean isFindC() {
        return findC;
    }

    public Map<String, Double> getClassWeights() {
        return classWeights;
    }

    public boolean isQuietMode() {
        return quietMode;
    }

    /**
     * Trains on an SVM-format file with integer labels. Class weights, cross-validation and the
     * search for C are options of the pipeline training (see LiblinearConfigurationAlgorithm) and
     * are not applied here.
     */
    public void fit(Path trainingDataPath, DatasetFormatType format) {
        // A null format fails here too, as it equals neither SVM constant; VW is refused because
        // readProblem loads through CommonUtils.loadSvm.
        if (format != DatasetFormatType.SVM_ZERO_BASED && format != DatasetFormatType.SVM_ONE_BASED) {
            throw new SdkException(String.format("Unexpected data set format: %s", format));
        }
        try {
            Problem problem = readProblem(trainingDataPath, format == DatasetFormatType.SVM_ZERO_BASED);
            // Each unset option falls back: solver L2R_L2LOSS_SVC_DUAL, cost 1, that solver's
            // tolerance (0.1 for the default one) and loss epsilon 0.1.
            Solver trainSolver = solver == null ? DEFAULT_SOLVER : solver;
            Parameter parameter = new Parameter(trainSolver.getSolverType(),
                    cost == null ? DEFAULT_COST : cost,
                    tolerance == null ? trainSolver.getDefaultTolerance() : tolerance,
                    lossEpsilon == null ? DEFAULT_LOSS_EPSILON : lossEpsilon);
            // Linear.disableDebugOutput is static and this code never turns output back on, so
            // later training in the same JVM stays quiet as well.
            if (quietMode) {
                Linear.disableDebugOutput();
            }
            // The stored model changes only once training returns.
            model = Linear.train(problem, parameter);
        } catch (IOException e) {
            // Read failures surface as the unchecked SdkException with the IOException as cause.
            throw new SdkException(e);
        }
    }

    /**
     * Scores each class of the trained model: the label is the class as written in the training
     * file, the score its decision value (its probability for logistic regression solvers).
     * Feature names are the one-based feature indexes. A regression model gives one result,
     * labelled 0, whose score is the predicted value.
     */
    public Prediction predict(Record record) {
        if (model == null) {
            throw new SdkException("Classifier is not fitted");
        }
        List<FeatureNode> nodes = new ArrayList<>();
        for (Feature feature : record.getFeatures()) {
            // Names must be integer text, else NumberFormatException; indexes are taken as
            // one-based, with no zero-based shift here.
            int index = Integer.parseInt(feature.getName());
            // Indexes past the trained feature count have no weights and are dropped, as are zero
            // values, which sparse input leaves out anyway.
            if (index <= model.getNrFeature() && feature.getValue() != 0) {
                nodes.add(new FeatureNode(index, feature.getValue()));
            }
        }
        // liblinear expects ascending indexes, and a record's features may come in any order.
        nodes.sort(Comparator.comparingInt(FeatureNode::getIndex));
        // The bias node goes just past the last feature, as in readProblem: a model trained on 5
        // features with bias 1 has nrFeature 5, so the node is (6, 1.0).
        if (model.getBias() >= 0) {
            nodes.add(new FeatureNode(model.getNrFeature() + 1, model.getBias()));
        }
        FeatureNode[] instance = nodes.toArray(new FeatureNode[0]);

        // Regression is judged from the configured solver; a regression then yields one output,
        // labelled 0 because new int[1] holds zero.
        boolean regression = (solver == null ? DEFAULT_SOLVER : solver).getSolverType().isSupportVectorRegression();
        int[] labels = regression ? new int[1] : model.getLabels();
        double[] scores = new double[labels.length];
        // Probability models give one probability per label, in getLabels order.
        if (model.isProbabilityModel()) {
            Linear.predictProbability(model, instance, scores);
        } else {
            double[] values = new double[labels.length];
            Linear.predictValues(model, instance, values);
            // For example, a decision value of 0.7 scores the first label 0.7 and the second -0.7.
            if (labels.length == 2 && model.getNrClass() == 2) {
                // two classes have one decision value, positive for the first label
                scores[0] = values[0];
                scores[1] = -values[0];
            } else {
                // Otherwise the values array, one decision value per class or the single
                // regression value, replaces scores in label order.
                scores = values;
            }
        }
        List<PredictionResult> results = new ArrayList<>();
        // Labels are ints, so a class written as 1.0 in the training file comes back as "1".
        for (int i = 0; i < labels.length; i++) {
            results.add(PredictionResult.builder()
                    .label(String.valueOf(labels[i]))
                    .score(BigDecimal.valueOf(scores[i]))
                    .build());
        }
        return Prediction.builder().results(results).build();
    }

    /**
     * Reads the file into a liblinear problem with one-based feature indexes, adding the bias
     * feature after the last one when a bias is set.
     */
    private Problem readProblem(Path path, boolean zeroBased) throws IOException {
        // All records are loaded into memory before the problem is built.
        List<Record> records = CommonUtils.loadSvm(path, zeroBased);
        // Zero-based files are shifted by one so liblinear sees one-based indexes: feature 0
        // becomes 1.
        int shift = zeroBased ? 1 : 0;
        int featureCount = 0;
        List<List<FeatureNode>> instances = new ArrayList<>();
        for (Record record : records) {
            List<FeatureNode> nodes = new ArrayList<>();
            for (Feature feature : record.getFeatures()) {
                int index = Integer.parseInt(feature.getName()) + shift;
                // Counts every index, zero values included, so n also covers features that only
                // ever appear as 0.
                featureCount = Math.max(featureCount, index);
                if (feature.getValue() != 0) {
                    nodes.add(new FeatureNode(index, feature.getValue()));
                }
            }
            instances.add(nodes);
        }
        double problemBias = bias == null ? NO_BIAS : bias;
        Problem problem = new Problem();
        problem.l = records.size();
        // The bias takes its own column after the last feature: with bias 0.5 and highest index 3,
        // n is 4 and each row ends with (4, 0.5).
        problem.n = problemBias >= 0 ? featureCount + 1 : featureCount;
        problem.bias = problemBias;
        problem.y = new double[problem.l];
        problem.x = new FeatureNode[problem.l][];
        for (int i = 0; i < problem.l; i++) {
            // Double.parseDouble throws NullPointerException on a null label and
            // NumberFormatException on non-numeric text, so every record needs a numeric label.
            problem.y[i] = Double.parseDouble(records.get(i).getLabel());
            List<FeatureNode> nodes = instances.get(i);
            if (problemBias >= 0) {
                nodes.add(new FeatureNode(problem.n, problemBias));
            }
            problem.x[i] = nodes.toArray(new FeatureNode[0]);
        }
        return problem;
    }

    /**
     * Liblinear solvers, with their -s ids.
     */
    public enum Solver {
        /**
         * Each constant pairs a liblinear SolverType with the tolerance fit uses when none is set;
         * for example, L2R_LR trains with -e 0.01 by default.
         */
        L2R_LR(SolverType.L2R_LR, 0.01),
        L2R_L2LOSS_SVC_DUAL(SolverType.L2R_L2LOSS_SVC_DUAL, 0.1),
        L2R_L2LOSS_SVC(SolverType.L2R_L2LOSS_SVC, 0.01),
        L2R_L1LOSS_SVC_DUAL(SolverType.L2R_L1LOSS_SVC_DUAL, 0.1),
        MCSVM_CS(SolverType.MCSVM_CS, 0.1),
        L1R_L2LOSS_SVC(SolverType.L1R_L2LOSS_SVC, 0.01),
        L1R_LR(SolverType.L1R_LR, 0.01),
        L2R_LR_DUAL(SolverType.L2R_LR_DUAL, 0.1),
        L2R_L2LOSS_SVR(SolverType.L2R_L2LOSS_SVR, 0.001),
        L2R_L2LOSS_SVR_DUAL(SolverType.L2R_L2LOSS_SVR_DUAL, 0.1),
        L2R_L1LOSS_SVR_DUAL(SolverType.L2R_L1LOSS_SVR_DUAL, 0.1);

        private final SolverType solverType;
        private final double defaultTolerance;

        Solver(SolverType solverType, double defaultTolerance) {
            this.solverType = solverType;
            this.defaultTolerance = defaultTolerance;
        }

        /**
         * The liblinear -s number; LiblinearParamGridClassifier writes its "-s" arguments from it.
         */
        public int getId() {
            return solverType.getId();
        }

        public SolverType getSolverType() {
            return solverType;
        }

        /**
         * liblinear's stopping tolerance (-e) for this solver when none is given.
         */
        public double getDefaultTolerance() {
            return defaultTolerance;
        }
    }

    public static class Builder {

        private Solver solver;
        private Double cost;
        private Double tolerance;
        private Double lossEpsilon;
        private Double bias;
        private Integer cvFolds;
        private boolean findC;
        /**
         * Starts empty and is handed to the built classifier itself rather than copied.
         */
        private Map<String, Double> classWeights = new HashMap<>();
        private boolean quietMode;

        public Builder solver(Solver solver) {
            this.solver = solver;
            return this;
        }

        public Builder cost(Double cost) {
            this.cost = cost;
            return this;
        }

        public Builder tolerance(Double tolerance) {
            this.tolerance = tolerance;
            return this;
        }

        public Builder lossEpsilon(Double lossEpsilon) {
            this.lossEpsilon = lossEpsilon;
            return this;
        }

        public Builder bias(Double bias) {
            this.bias = bias;
            return this;
        }

        public Builder cvFolds(Integer cvFolds) {
            this.cvFolds = cvFolds;
            return this;
        }

        /**
         * findC and quietMode can only be switched on; a builder has no way to clear them.
         */
        public Builder findC() {
            this.findC = true;
            return this;
        }

        /**
         * Naming a class again replaces its earlier weight.
         */
        public Builder classWeight(String clazz, double weight) {
            this.classWeights.put(clazz, weight);
            return this;
        }

        public Builder quietMode() {
            this.quietMode = true;
            return this;
        }

        public LiblinearClassifier build() {
            return new LiblinearClassifier(this);
        }
    }
}
