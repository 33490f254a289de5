package com.dorsadex.vds.nlp.hypermodel.classify.binary.generic;

import com.dorsadex.automl.hypermodel.classify.GenericClassificationFEConfig;
import com.dorsadex.nlp.uima.workflow.languageModel.nbsvm.LanguageModelExtractors;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.ArrayList;
import java.util.List;

/**
 * Feature extractors module configuration for Generic Classification algorithm.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(GenericClassificationFEConfig.class)
})
public final class GenericBinaryClassificationFEConfiguration {

    // Names of components from configuration
    public static final String GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE = "genericBinaryClassificationNbsvmFE";
    public static final String GENERIC_BINARY_CLASSIFICATION_TFIDF_FE = "genericBinaryClassificationTfidfFE";
    // The string value, not the field name, is the registered component name; the @Named methods
    // and the parameter space both read it through this constant, so renaming it here keeps them
    // in step.
    public static final String GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE = "genericBinaryClassificationMnbySkipNgramsFE";

    /**
     * Returns parameter space for feature extractors HPO (hyper parameter optimization)
     *
     * @param registry             Model components registry
     * @param configurationContext Current configuration context
     * @return {@link ParameterSpace} object
     */
    @Named("binaryFeatureExtractorsParamterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry, ConfigurationContext configurationContext) {

        // Each dimension names one component by its constant, so every name here must match a
        // @Named method below; a name with no matching method would point at nothing.
        return new ParameterSpace.Builder()
                .add(Dimensions.optional(GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE))
                .add(Dimensions.optional(GENERIC_BINARY_CLASSIFICATION_TFIDF_FE))
                .add(Dimensions.optional(GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE))
                .build();
    }

    /**
     * NbSVM feature extractors
     *
     * @return list of {@link FeatureExtractor}
     */
    @Named(GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE)
    public List<FeatureExtractor> genericBinaryClassificationNbSvmFE() {

        // A new list is built on every call, so callers never share one instance.
        List<FeatureExtractor> fes = new ArrayList<>();

        // The two extractors differ only in the argument passed to the extractor factory.
        fes.add(LanguageModelExtractors.nbsvmMultiNgrams(1));
        fes.add(LanguageModelExtractors.nbsvmMultiNgrams(2));

        return fes;
    }

    /**
     * NbSVM skip ngrams feature extractors
     *
     * @return list of {@link FeatureExtractor}
     */
    @Named(GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE)
    public List<FeatureExtractor> genericBinaryClassificationNbSvmSkipFE() {

        List<FeatureExtractor> fes = new ArrayList<>();

        // Same layout as the plain NbSVM component, with the skip variant in its place.
        fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(1));
        fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(2));

        return fes;
    }

    /**
     * Tf-IDF feature extractor
     *
     * @return {@link FeatureExtractor}
     */
    @Named(GENERIC_BINARY_CLASSIFICATION_TFIDF_FE)
    public FeatureExtractor genericBinaryClassificationTfidfFE() {

        // Unlike the two list components, this one is a single extractor, so code reading it must
        // expect FeatureExtractor rather than List.
        return LanguageModelExtractors.tfidf();
    }
}
