/*
 * Fills a DefaultComponentRegistry by hand with a value component, a parameter space that refers
 * to it and two HPO parameter sets. It resolves all spaces with ParameterSpaceBuilder and counts
 * the dimensions under each name.
 */
package com.dorsadex.vds.nlp.model.configuration;

import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.nlp.model.configuration.component.DefaultComponent;
import com.dorsadex.vds.nlp.model.configuration.hpo.DimensionAdapter;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hpo.Dimension;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ParameterSpaceBuilderTest {

    /**
     * With two HpoParameters components, the registered space's dimensions appear once, beside
     * each HPO parameter.
     */
    @Test
    public void keepsBaseDimensionsOnceWithSeveralHpoParameters() {
        DefaultComponentRegistry registry = new DefaultComponentRegistry();
        registry.addComponent("c1", new DefaultComponent("c1", "value"));
        // The features space has one required dimension whose only component is c1, registered
        // just above.
        registry.addComponent("space", new DefaultComponent("space",
                new ParameterSpace.Builder("features").add(Dimension.Builder.required().components("c1").build()).build()));
        registry.addComponent("hpo1", new DefaultComponent("hpo1", new HpoParameters.Builder().parameter("a", 1).build()));
        registry.addComponent("hpo2", new DefaultComponent("hpo2", new HpoParameters.Builder().parameter("b", 2).build()));

        ListMultimap<String, DimensionAdapter> dimensions =
                new ParameterSpaceBuilder(null, registry).resolveParameterSpaces();

        // Each name maps to exactly one dimension. A count of 2 for features would mean the base
        // space was added once per HPO component.
        assertEquals(1, dimensions.get("features").size());
        assertEquals(1, dimensions.get("a").size());
        assertEquals(1, dimensions.get("b").size());
    }
}
