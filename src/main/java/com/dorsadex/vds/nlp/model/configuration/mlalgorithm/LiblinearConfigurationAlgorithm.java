/*
 * Builds the configuration for a LIBLINEAR classifier: a LibLinearMLConfig with score
 * normalization on by default and a list of flag-style arguments, one group per classifier option
 * that is set. When class weights and a "classes" parameter are both present, it also adds a
 * preferred outcome order. The "classes" list from the configuration data feeds both the weight
 * flags and that order, so its positions decide which weight index each class gets.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimensions;
import com.dorsadex.nlp.uima.api.parameter.sweeping.FixedSetDimension;
import com.dorsadex.nlp.uima.api.wrapper.BaseMlConfig;
import com.dorsadex.nlp.uima.liblinear.config.LibLinearMLConfig;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;

/**
 * <p>Sets up {@link MlAlgorithmParams} for {@link LiblinearClassifier}</p>
 */
public class LiblinearConfigurationAlgorithm extends MlConfigurationAlgorithm {

    private static final boolean DEFAULT_LIBLINEAR_NORMALIZE_SCORE = true;

    private LiblinearClassifier classifier;

    public LiblinearConfigurationAlgorithm(LiblinearClassifier classifier, ConfigurationData configurationData) {
        super(configurationData);
        this.classifier = classifier;
    }

    @Override
    public MlAlgorithmParams configureParams() {
        // The base call builds the config and arguments first; the outcome order is then attached
        // to the same object, and it is null when weights or classes are missing.
        MlAlgorithmParams params = super.configureParams();
        FixedSetDimension dimension = initPreferredOutcomesOrder();
        return params.preferredOutcomesOrder(dimension);
    }

    @Override
    protected boolean getDefaultNormalizeScore() {
        return DEFAULT_LIBLINEAR_NORMALIZE_SCORE;
    }

    @Override
    protected BaseMlConfig createIMlConfig() {
        return new LibLinearMLConfig();
    }

    @Override
    protected List<String> initTrainingArguments() {
        List<String> trainArguments = new ArrayList<>();
        // Each option adds its flag only when set, so an unset value leaves no trace in the list.
        if (classifier.getSolver() != null) {
            trainArguments.add("-s");
            // The solver is passed by its numeric id.
            trainArguments.add(String.valueOf(classifier.getSolver().getId()));
        }
        if (classifier.isFindC()) {
            // Unlike the other options, -C is added as a bare flag with no value after it.
            trainArguments.add("-C");
        }
        if (classifier.getCost() != null) {
            trainArguments.add("-c");
            trainArguments.add(String.valueOf(classifier.getCost()));
        }
        if (classifier.getTolerance() != null) {
            trainArguments.add("-e");
            trainArguments.add(String.valueOf(classifier.getTolerance()));
        }
        if (classifier.getLossEpsilon() != null) {
            trainArguments.add("-p");
            trainArguments.add(String.valueOf(classifier.getLossEpsilon()));
        }
        if (classifier.getBias() != null) {
            trainArguments.add("-B");
            trainArguments.add(String.valueOf(classifier.getBias()));
        }
        if (classifier.getCvFolds() != null) {
            trainArguments.add("-v");
            trainArguments.add(String.valueOf(classifier.getCvFolds()));
        }
        // Class weights become -wN flags, where N is the class's 1-based position in this list.
        // For classes ["A","B"] and a weight of 2.0 for "B", the pair "-w2", "2.0" is added.
        List<String> classes = configurationData.getParameter("classes");
        if (isPreferredOutcomesExist(classes)) {
            classifier.getClassWeights().forEach((clazz, weight) -> {
                // Weighted classes that are absent from the list are skipped; when a class appears
                // twice, indexOf picks its first position.
                if (classes.indexOf(clazz) != -1) {
                    trainArguments.add("-w" + (classes.indexOf(clazz) + 1));
                    trainArguments.add(String.valueOf(weight));
                }
            });
        }
        if (classifier.isQuietMode()) {
            trainArguments.add("-q");
        }
        return trainArguments;
    }

    private FixedSetDimension initPreferredOutcomesOrder() {
        List<String> classes = configurationData.getParameter("classes");
        if (isPreferredOutcomesExist(classes)) {
            // Two string arrays are passed: the fixed pair FALSE, TRUE and the classes in list
            // order.
            return Dimensions.fixedSet(
                    new String[][]{
                            {"FALSE", "TRUE"},
                            classes.toArray(new String[0])
                    });
        }
        return null;
    }

    private boolean isPreferredOutcomesExist(List<String> classes) {
        // Both checks treat null as empty, so a missing map or list yields false.
        return MapUtils.isNotEmpty(classifier.getClassWeights()) && CollectionUtils.isNotEmpty(classes);
    }
}
