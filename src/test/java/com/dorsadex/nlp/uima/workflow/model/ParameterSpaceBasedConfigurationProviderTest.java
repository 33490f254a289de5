/*
 * Adds a mocked language-model feature extractor to a configuration provider once, and checks that
 * the provider then lists it exactly once.
 */
package com.dorsadex.nlp.uima.workflow.model;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.mock;

import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.workflow.languageModel.ILanguageModelFE;
import com.google.common.collect.ListMultimap;

import java.util.Collections;

import org.junit.Test;

public class ParameterSpaceBasedConfigurationProviderTest {

    @Test
    public void languageModelExtractorAddedOnceIsListedOnce() {
        // The anonymous subclass gives the per-model `getDimensions` a body that delegates to the
        // no-argument version.
        ParameterSpaceBasedConfigurationProvider provider = new ParameterSpaceBasedConfigurationProvider() {
            @Override
            public ListMultimap<String, Dimension> getDimensions(String model) {
                return getDimensions();
            }
        };
        ILanguageModelFE extractor = mock(ILanguageModelFE.class);
        provider.addFeatureExtractors(extractor);
        // Equality with a single-element list checks both that the extractor is present and that
        // it is not listed twice.
        assertEquals(Collections.singletonList(extractor), provider.getLanguageModelExtractors());
    }
}
