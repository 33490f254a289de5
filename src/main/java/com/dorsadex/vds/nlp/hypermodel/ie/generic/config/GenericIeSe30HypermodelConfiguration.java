/*
 * Assembles a hypermodel configuration: its Import list pulls in seven other configuration
 * classes, and the class adds its own post-processor chain, pipeline settings and element filters.
 * Both the post-processors and the filters depend on the DefaultConfigurationContext passed in.
 * That context supplies the normalizer lookup resource and the focus token class.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.google.common.collect.Lists;
import com.dorsadex.nlp.automl.chunking.Chunk;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.PipelineConfiguration;
import com.dorsadex.vds.sdk.api.nlp.filter.ElementFilter;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.IeDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.filter.IgnorePageWithoutGoldsInGoldDocumentsFilter;
import com.dorsadex.vds.sdk.nlp.component.processing.CheckerModelPostProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.DataValueNormalizationProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.SelectedNormalizersProcessor;
import com.dorsadex.vds.sdk.nlp.component.processing.grouping.RowBasedGroupingProcessor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Among the imports, GenericIeParserConfiguration, GenericNormalizersConfiguration and
 * GenericIeSensitivityAnalysisConfiguration register further named components, such as the parser,
 * the normalizer groups and the liblinear search grid.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(CandidateFeatureExtractorsConfiguration.class),
        @Import.Configuration(GenericIeAnnotatorConfiguration.class),
        @Import.Configuration(GenericNormalizersConfiguration.class),
        @Import.Configuration(GoldDataAnalyzersConfiguration.class),
        @Import.Configuration(GenericIeMlConfiguration.class),
        @Import.Configuration(GenericIeParserConfiguration.class),
        @Import.Configuration(GenericIeSensitivityAnalysisConfiguration.class)
})
public class GenericIeSe30HypermodelConfiguration {

    @Named("basePostProcessors")
    public List<Processor<IeDocument>> getPostProcessors(final DefaultConfigurationContext configurationContext) {
        // Lists.newArrayList returns a mutable list, so callers can extend this chain. The
        // selected-normalizers step gets the whole /lookup/normalizers resource, the same root
        // under which GenericNormalizersConfiguration looks up its per-field files.
        return Lists.newArrayList(
                new SelectedNormalizersProcessor(configurationContext.getResource("/lookup/normalizers")),
                new CheckerModelPostProcessor(),
                new DataValueNormalizationProcessor(),
                new RowBasedGroupingProcessor()
        );
    }

    @Named("pipelineConfiguration")
    public PipelineConfiguration pipelineConfiguration(DefaultConfigurationContext context) {
        // Same settings as GenericIePipelineConfiguration except that skipDocumentsWithoutTag is
        // FALSE rather than TRUE.
        return new PipelineConfiguration.Builder()
                .parameter("fullEvalNumFolds", 5)
                .parameter("useTokenizers", true)
                .parameter("skipDocumentsWithoutTag", Boolean.FALSE)
                .parameter("ignoreSameDocument",
                        context.getParameter("ignoreSameDocument", Boolean.FALSE))
                .parameter("multiClass", true)
                .build();
    }

    @Named("elementFilters")
    public Collection<ElementFilter<Element, Token>> elementFilters(DefaultConfigurationContext context) {
        final List<ElementFilter<Element, Token>> elementFilters = new ArrayList<>();
        // Reads the focus token class, falling back to Token when the context has no focusTClass
        // value. GenericIeParserConfiguration sets that key to Token.class.
        final Class<Token> tClass = context.getParameter("focusTClass", Token.class);
        elementFilters.add(new IgnorePageWithoutGoldsInGoldDocumentsFilter(tClass, Chunk.class));
        return elementFilters;
    }

}
