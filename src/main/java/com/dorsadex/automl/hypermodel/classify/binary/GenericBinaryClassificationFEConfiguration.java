/*
 * Supplies the feature extractors the binary search can choose from, and the parameter space that
 * selects among them. configureHPO builds three optional dimensions, each holding one string key.
 * Each key is also the @Named value of one of the three extractor methods below, so the dimension
 * entries refer to those beans by name. The shared constants keep the keys and the @Named values
 * identical, and changing a constant changes both sides together.
 */
package com.dorsadex.automl.hypermodel.classify.binary;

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

@ModelConfiguration
@Import(configurations = {@Import.Configuration(GenericClassificationFEConfig.class)})
public final class GenericBinaryClassificationFEConfiguration {

  public static final String GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE =
      "genericBinaryClassificationNbsvmFE";
  public static final String GENERIC_BINARY_CLASSIFICATION_TFIDF_FE =
      "genericBinaryClassificationTfidfFE";
  public static final String GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE =
      "genericBinaryClassificationNbSvmSkipNgramsFE";

  // Anything looking up this parameter space must use the name exactly as spelled here, including
  // Paramter.
  @Named("binaryFeatureExtractorsParamterSpace")
  public ParameterSpace configureHPO(DefaultComponentRegistry componentRegistry,
      ConfigurationContext configurationContext) {
    return new ParameterSpace.Builder()
        .add(Dimensions.optional(new String[]{GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE}))
        .add(Dimensions.optional(new String[]{GENERIC_BINARY_CLASSIFICATION_TFIDF_FE}))
        .add(Dimensions.optional(new String[]{GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE}))
        .build();
  }

  // Returns a list of two NB-SVM multi n-gram extractors, built with arguments 1 and 2.
  @Named(GENERIC_BINARY_CLASSIFICATION_NB_SVM_FE)
  public List<FeatureExtractor> genericBinaryClassificationNbSvmFE() {
    List<FeatureExtractor> fes = new ArrayList<>();
    fes.add(LanguageModelExtractors.nbsvmMultiNgrams(1));
    fes.add(LanguageModelExtractors.nbsvmMultiNgrams(2));
    return fes;
  }

  // The method name differs from its key: the @Named value is
  // GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE, so search for that constant rather than
  // the method name.
  @Named(GENERIC_BINARY_CLASSIFICATION_NB_SVM_SKIP_NGRAMS_FE)
  public List<FeatureExtractor> genericBinaryClassificationNbSvmSkipFE() {
    List<FeatureExtractor> fes = new ArrayList<>();
    fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(1));
    fes.add(LanguageModelExtractors.nbsvmMultiSkipNgrams(2));
    return fes;
  }

  // Unlike the two NB-SVM keys, this one yields a single extractor rather than a list.
  @Named(GENERIC_BINARY_CLASSIFICATION_TFIDF_FE)
  public FeatureExtractor genericBinaryClassificationTfidfFE() {
    return LanguageModelExtractors.tfidf();
  }
}
