/*
 * Model configuration that imports the generic IE configuration and adds one named parameter space
 * covering the registered feature extractors.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.features;

import com.dorsadex.vds.nlp.hypermodel.ie.generic.config.GenericIeHypermodelConfiguration;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.Component;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.Collection;

@ModelConfiguration
@Import(configurations = @Import.Configuration(GenericIeHypermodelConfiguration.class))
public class FeatureExtractionOnlyModelConfig {

    /**
     * Registered under the name "featureExtractorsParamterSpace", spelled as it stands. Each
     * FeatureExtractor component in the registry becomes one required dimension, so three
     * registered extractors give three dimensions and none give an empty space.
     */
    @Named("featureExtractorsParamterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry componentRegistry,
                                       IeConfigurationContext configurationContext) {
        final ParameterSpace.Builder builder = new ParameterSpace.Builder();
        final Collection<Component> fes = componentRegistry.getComponents(FeatureExtractor.class);
        fes.forEach(component -> builder.add(Dimensions.required(component)));
        return builder.build();
    }

}
