/*
 * Declares the generic IE hypermodel: a subclass of BaseIeHypermodel with no body, whose metadata
 * and configuration class come only from its annotations.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic;

import com.dorsadex.vds.nlp.hypermodel.ie.BaseIeHypermodel;
import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.GenericIeHypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.HypermodelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

/**
 * The code, title, description, version text and IE type given here, plus the configuration class
 * named below, are all this class adds to its parent.
 */
@ModelDescription(
        code = "generic-information-extraction",
        title = "Generic Information Extraction",
        description = "Generic Information Extraction using auto generated FE in categories",
        version = "${project.version}",
        type = ModelType.IE
)
@HypermodelConfiguration(GenericIeHypermodelConfiguration.class)
public class GenericIeHypermodel extends BaseIeHypermodel {

}
