/*
 * Chooses the configuration algorithm for a classifier by its runtime type and wraps the
 * classifier together with the given configuration data. It checks Liblinear, Vowpal Wabbit,
 * generic Python and composite, in that order. The first matching instanceof wins, so an object
 * that fits several checks gets the earlier branch. Any other type raises
 * IllegalConfigurationException.
 */
package com.dorsadex.vds.nlp.model.configuration.mlalgorithm;

import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.sdk.api.ml.Classifier;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.ml.liblinear.CompositeClassifier;
import com.dorsadex.vds.sdk.ml.liblinear.LiblinearClassifier;
import com.dorsadex.vds.sdk.ml.python.BasePythonClassifier;
import com.dorsadex.vds.sdk.ml.vw.VowpalWabbitClassifier;

/**
 * <p>Provides MlConfigurationAlgorithm</p>
 * <ul>
 *     <li>Liblinear</li>
 *     <li>VW</li>
 *     <li>Generic python</li>
 *     <li>Composite</li>
 * </ul>
 */
public class MlConfigurationAlgorithmFactory {

    /**
     * Private, so the class is used only through its static method.
     */
    private MlConfigurationAlgorithmFactory() {
    }

    /**
     * A null classifier matches no branch and fails with NullPointerException while the error
     * message is built.
     */
    public static MlConfigurationAlgorithm getMlConfigurationAlgorithm(Classifier classifier, ConfigurationData configurationData) {
        if (classifier instanceof LiblinearClassifier) {
            return new LiblinearConfigurationAlgorithm((LiblinearClassifier) classifier, configurationData);
        } else if (classifier instanceof VowpalWabbitClassifier) {
            return new VowpalWabbitConfigurationAlgorithm((VowpalWabbitClassifier) classifier, configurationData);
        } else if (classifier instanceof BasePythonClassifier) {
            // The generic Python algorithm takes the plain Classifier and casts it itself.
            return new GenericPythonConfigurationAlgorithm(classifier, configurationData);
        } else if (classifier instanceof CompositeClassifier) {
            return new CompositeConfigurationAlgorithm((CompositeClassifier) classifier, configurationData);
        } else {
            throw new IllegalConfigurationException(
                    String.format("Unsupported classifier type %s", classifier.getClass().toString()));
        }
    }
}
