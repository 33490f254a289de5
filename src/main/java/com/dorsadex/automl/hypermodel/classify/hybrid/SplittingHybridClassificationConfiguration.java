/*
 * Configures the splitting hybrid model by importing the aggregation hybrid configuration and
 * adding one pipelineConfiguration bean with two default parameters.
 */
package com.dorsadex.automl.hypermodel.classify.hybrid;

import com.dorsadex.automl.hypermodel.classify.multi.MultiClassClassificationGenericSe20Hypermodel;
import com.dorsadex.automl.hypermodel.hybrid.AggregationHybridModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;

@ModelConfiguration
@Import(configurations = {
    @Import.Configuration(AggregationHybridModelConfiguration.class),
})
public class SplittingHybridClassificationConfiguration {

  // The default sub-model is the multi-class generic hypermodel, passed as a Class object.
  // defaultHybridBucketSize is the int 15.
  @Named("pipelineConfiguration")
  public PipelineConfiguration pipelineConfiguration() {
    return new PipelineConfiguration.Builder()
        .parameter("defaultHybridSubModelClass",
            MultiClassClassificationGenericSe20Hypermodel.class)
        .parameter("defaultHybridBucketSize",
            15)
        .build();
  }
}
