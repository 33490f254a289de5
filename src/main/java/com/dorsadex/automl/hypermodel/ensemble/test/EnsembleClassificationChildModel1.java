/*
 * Registers a multi-class classification hypermodel under the code
 * ensemble-multi-classification-s1, which keeps the behaviour of
 * MultiClassClassificationGenericSe20Hypermodel unchanged. The annotations add the descriptive
 * metadata, point the model at EnsembleChildClassificationConfiguration1 for its classifier, and
 * tag it with the SEARCH_ENGINE_2_0 capability.
 */
package com.dorsadex.automl.hypermodel.ensemble.test;

import com.dorsadex.automl.hypermodel.classify.multi.MultiClassClassificationGenericSe20Hypermodel;
import com.dorsadex.automl.hypermodel.ensemble.test.configuration.EnsembleChildClassificationConfiguration1;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * The code value is the only metadata field that differs from the sibling models; title,
 * description and version are the same in all three.
 */
@ModelDescription(
        code = "ensemble-multi-classification-s1",
        title = "Multi Class Classification - Generic - Search Engine 2.0",
        description = "Multi Class Classification - Generic - Search Engine 2.0",
        version = "${project.version}",
        type = ModelType.CLASSIFICATION
)
@HypermodelConfiguration(
        value = EnsembleChildClassificationConfiguration1.class
)
@Capabilities(
        value = {Capability.SEARCH_ENGINE_2_0}
)
public class EnsembleClassificationChildModel1 extends MultiClassClassificationGenericSe20Hypermodel {
}
