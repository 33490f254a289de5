/*
 * Defines the multiclass feature-extractor components and the hyperparameter space that controls
 * them. configureHPO adds one optional dimension for each component name. Each of those names is
 * also the @Named key of a producer method, which links every dimension to the extractor group it
 * selects. GenericClassificationFEConfig is imported alongside these components.
 */
package com.dorsadex.vds.nlp.hypermodel.classify.multi.generic;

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
@Import(
        configurations = {
                @Import.Configuration(GenericClassificationFEConfig.class)
        }
)
public final class GenericMultiClassificationFEConfiguration {
    // Each constant serves as both a @Named component key and an HPO dimension name, so renaming
    // it here keeps the two in step; a literal typed elsewhere would not follow the change.
    public static final String GENERIC_MULTI_CLASSIFICATION_NB_SVM_FE = "genericMultiClassificationNbSvmFE";
    public static final String GENERIC_MULTI_CLASSIFICATION_NB_SVM_SKIP_FE = "genericMultiClassificationNbSvmSkipFE";
    public static final String GENERIC_MULTI_CLASSIFICATION_TFIDF_FE = "genericMultiClassificationTfidfFE";

    @Named("multiFeatureExtractorsParamterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry, ConfigurationContext configurationContext) {
        // Dimensions.optional marks each of the three extractor groups as one the search may leave
        // out.
        return new ParameterSpace.Builder()
                .add(Dimensions.optional(GENERIC_MULTI_CLASSIFICATION_NB_SVM_FE))
                .add(Dimensions.optional(GENERIC_MULTI_CLASSIFICATION_NB_SVM_SKIP_FE))
                .add(Dimensions.optional(GENERIC_MULTI_CLASSIFICATION_TFIDF_FE))
                .build();
    }

    @Named(GENERIC_MULTI_CLASSIFICATION_NB_SVM_FE)
    public List<FeatureExtractor> genericMultiClassificationNbSvmFE() {
        // A new list on each call; the two extractors differ only in the argument passed to the
        // factory.
        List<FeatureExtractor> fes = new ArrayList<>();

        fes.add(LanguageModelExtractors.nbsvmMultiNgrams(1));
        fes.add(LanguageModelExtractors.nbsvmMultiNgrams(2));

        return fes;
    }

    @Named(GENERIC_MULTI_CLASSIFICATION_NB_SVM_SKIP_FE)
    public List<FeatureExtractor> genericMultiClassificationNbSvmSkipFE() {
        // Like the NbSvm producer, this builds a fresh list on each call, holding two skip-ngram
        // extractors made with arguments 1 and 2.
        List<FeatureExtractor> fes = new ArrayList<>();

        fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(1));
        fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(2));

        return fes;
    }

    // Returns a single extractor rather than a list, so the component under this name has a
    // different type from the other two.
    @Named(GENERIC_MULTI_CLASSIFICATION_TFIDF_FE)
    public FeatureExtractor genericMultiClassificationTfidfFE() {
        return LanguageModelExtractors.tfidf();
    }
}
