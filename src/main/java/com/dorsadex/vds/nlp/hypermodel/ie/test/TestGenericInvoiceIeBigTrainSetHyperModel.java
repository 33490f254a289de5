/*
 * Adds nothing but model metadata to IeGenericSe20Hypermodel, so it trains and predicts exactly
 * like its parent under its own code and title.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.test;

import com.dorsadex.automl.hypermodel.ie.IeGenericSe20Hypermodel;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelDescription;

@ModelDescription(
        code = "test-generic-invoice-ie-big-data",
        title = "E2E Test Big Training Set Generic Invoice Information Extraction",
        description = "Generic Invoice Information Extraction for e2e test with big training set",
        version = "${project.version}",
        type = ModelType.IE
)
public class TestGenericInvoiceIeBigTrainSetHyperModel extends IeGenericSe20Hypermodel {

}
