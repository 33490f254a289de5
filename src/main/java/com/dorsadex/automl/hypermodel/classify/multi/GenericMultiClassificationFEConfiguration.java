/*
 * Supplies the feature extractor choice for the multi-class search. Its parameter space holds a
 * single optional dimension with the TF-IDF key. That key is also the @Named value of the one
 * extractor method, so the two stay in step through the shared constant.
 */
package com.dorsadex.automl.hypermodel.classify.multi;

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

@ModelConfiguration
@Import(configurations = {@Import.Configuration(GenericClassificationFEConfig.class)})
public final class GenericMultiClassificationFEConfiguration {

    public static final String GENERIC_MULTI_CLASSIFICATION_NB_SVM_FE = "genericMultiClassificationNbSvmFE";
    public static final String GENERIC_MULTI_CLASSIFICATION_NB_SVM_SKIP_FE = "genericMultiClassificationNbSvmSkipFE";
    public static final String GENERIC_MULTI_CLASSIFICATION_TFIDF_FE = "genericMultiClassificationTfidfFE";

    // The name must be matched exactly as spelled, including Paramter; the binary counterpart uses
    // the same spelling with a binary prefix.
    @Named("multiFeatureExtractorsParamterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry componentRegistry,
                                       ConfigurationContext configurationContext) {
        return new ParameterSpace.Builder()
                .add(Dimensions.optional(new String[]{GENERIC_MULTI_CLASSIFICATION_TFIDF_FE}))
                .build();
    }

    // Returns one TF-IDF extractor, the same call the binary configuration makes, under the
    // multi-class key.
    @Named(GENERIC_MULTI_CLASSIFICATION_TFIDF_FE)
    public FeatureExtractor genericMultiClassificationTfidfFE() {
        return LanguageModelExtractors.tfidf();
    }
}
