/*
 * Supplies the HPO settings under the name hpoConfiguration, built with no options set, so every
 * setting keeps the builder's defaults and the context argument goes unused.
 */
package com.dorsadex.vds.nlp.hypermodel;

import com.dorsadex.vds.sdk.api.hpo.HpoConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class GenericHpoConfiguration {
    @Named("hpoConfiguration")
    public HpoConfiguration hpoConfig(ConfigurationContext configurationContext) {
        return new HpoConfiguration.Builder().build();
    }

}
