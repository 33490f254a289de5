/*
 * Registers an IE model that inherits all behaviour from IeGenericSe20Hypermodel and takes its
 * extra settings from AllPostProcessorsModelConfiguration, which supplies its processors and
 * per-field parameter files.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test.processing;

import com.dorsadex.automl.hypermodel.ie.IeGenericSe20Hypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(code = "test-all-post-processors",
        title = "AllPostProcessorsModel",
        description = "test ie model for integration tests with all post processor types",
        version = "${project.version}",
        type = ModelType.IE)
@HypermodelConfiguration(AllPostProcessorsModelConfiguration.class)
public class AllPostProcessorsModel extends IeGenericSe20Hypermodel {
}
