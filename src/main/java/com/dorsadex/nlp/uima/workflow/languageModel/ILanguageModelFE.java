package com.dorsadex.nlp.uima.workflow.languageModel;

import com.dorsadex.nlp.uima.workflow.composer.ISubWorkflowComposer;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;

import java.nio.file.Path;
import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Represents a feature extractor which requires additional language model to be trained.
 *
 * @param <T> feature extraction type
 */
public interface ILanguageModelFE<T extends Annotation> extends FeatureExtractor<T> {

    /**
     * Returns an identifier of the language model.
     * @return language model identifier
     */
    String getLanguageModelCode();

    /**
     * Returns a reference to a subworkflow composer associated with the given feature extractor
     * @return subworkflow composer
     */
    ISubWorkflowComposer getSubflowComposer();

    /**
     * Sets the codes of the language models this extractor depends on.
     */
    ILanguageModelFE<T> setDependencies(String... lmCodes);

    /**
     * Holds the language model codes given to setDependencies.
     */
    List<String> getDependencies();

    void setConfigContext(String configContext);

    String getConfigContext();

    /**
     * Checks whether the given language model is already trained.
     * @param languageModelCode language model identifier
     * @return {@code true} if the given language model is already trained, {@code false} otherwise
     */
    boolean isAlreadyTrained(String languageModelCode);

    /**
     * Returns a path to the given language model
     * @param languageModelCode language model identifier
     * @return path to the language model resource directory
     */
    Path getOutputPath(String languageModelCode);
}
