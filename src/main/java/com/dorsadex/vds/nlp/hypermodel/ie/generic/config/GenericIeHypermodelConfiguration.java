/*
 * Pulls the eight generic extraction configurations together, the annotator setup among them, and
 * adds two shared component lists. One list holds the post-processors run on documents after
 * extraction. The other holds element filters that skip pages without gold annotations, using a
 * token class taken from the context parameters.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnorePageWithoutGoldsFilter;
import com.dorsadex.vds.sdk.nlp.component.processing.CheckerModelPostProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.DataValueNormalizationProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.SelectedNormalizersProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.grouping.RowBasedGroupingProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(CandidateFeatureExtractorsConfiguration.class),
        @Import.Configuration(GenericIeAnnotatorConfiguration.class),
        @Import.Configuration(GenericNormalizersConfiguration.class),
        @Import.Configuration(GoldDataAnalyzersConfiguration.class),
        @Import.Configuration(GenericIePipelineConfiguration.class),
        @Import.Configuration(GenericIeMlConfiguration.class),
        @Import.Configuration(GenericIeParserConfiguration.class),
        @Import.Configuration(GenericIeSensitivityAnalysisConfiguration.class)
})
public class GenericIeHypermodelConfiguration {

    // The four processors are returned in this fixed list order; the normalizer processor is the
    // only one given a resource, looked up from the context under "/lookup/normalizers".
    @Named("basePostProcessors")
    public List<Processor<IeDocument>> getPostProcessors(DefaultConfigurationContext configurationContext) {
        return Lists.newArrayList(
                new SelectedNormalizersProcessor(configurationContext.getResource("/lookup/normalizers")),
                new CheckerModelPostProcessor(),
                new DataValueNormalizationProcessor(),
                new RowBasedGroupingProcessor()
        );
    }

    // Returns a single filter; its focus class comes from the context and its chunk class is
    // fixed.
    @Named("elementFilters")
    public Collection<ElementFilter<Element, Token>> elementFilters(DefaultConfigurationContext context) {
        List<ElementFilter<Element, Token>> elementFilters = new ArrayList<>();
        // The value is not checked, so a "focusTClass" value that is not a Token class is not caught
        // here. When the parameter is absent, Token.class is used.
        Class<Token> focusClass = context.getParameter("focusTClass", Token.class);
        // The filter is given the focus class and Chunk.class together.
        elementFilters.add(new IgnorePageWithoutGoldsFilter(focusClass, Chunk.class));
        return elementFilters;
    }
}
