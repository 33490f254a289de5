package com.dorsadex.vds.sdk.api.hypermodel;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Model type represents the purpose of model usage.
 * By the type we can mark whether the model will be used for classification, information extraction, or regression, etc.
 * It's optional to define type for model, but in some cases the type should be defined
 * because in another case we would not be able to identify definitely the model purpose.
 */
@Api
@Experimental
public enum ModelType {
  IE,
  CLASSIFICATION,
  REGRESSION,
  TIME_SERIES,
  MATCH,
  /**
   * Fallback that ModelDescription.type() uses when no type is given.
   */
  UNKNOWN,
  CLUSTERING,
  IMAGE_PROCESSING
}
