package com.dorsadex.vds.nlp.hypermodel.ie.test.provider;

import com.dorsadex.automl.hypermodel.ie.BaseIeHypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * Information extraction model example
 */
@ModelDescription(
        code = "resource-provider-information-extraction",
        title = "Resource Provider Information Extraction",
        description = "Resource Provider Information Extraction",
        version = "${project.version}",
        type = ModelType.IE)
@HypermodelConfiguration(ResourceProviderIeModelConfig.class)
public class ResourceProviderIeModel extends BaseIeHypermodel {
}
