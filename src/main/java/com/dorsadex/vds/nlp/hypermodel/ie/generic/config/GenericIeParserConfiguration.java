/*
 * Supplies named components for document parsing: the IE document parser obtained from
 * AutoMLDocumentParsers, an ordered chain of three text preprocessors, and a parameter set that
 * fixes the chunking, search and focus classes. The preprocessor list and the parameter set are
 * built anew on each call, and the methods share no state.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.nlp.automl.chunking.AutoMLExpandableBiesoChunking;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.MetaManualTagRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.SpaceRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.TextPartsPreprocessor;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Arrays;
import java.util.List;

@ModelConfiguration
public class GenericIeParserConfiguration {

    @Named("autoMLDocumentParser")
    public AutoMLDocumentParser autoMLDocumentParser() {
        return AutoMLDocumentParsers.getIeDocumentParser();
    }

    @Named("preprocessors")
    public List<IPreprocessor> preProcessors() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove preprocessors
        // from it. The list keeps this order, with text parts first and manual tag removal last.
        return Arrays.asList(
                new TextPartsPreprocessor(),
                new SpaceRemovingPreprocessor(),
                new MetaManualTagRemovingPreprocessor());
    }

    @Named("otherParameters")
    public HpoParameters otherParameters(DefaultConfigurationContext context) {
        // Each value is a Class object, not an instance. The focusTClass key is the one
        // elementFilters in GenericIeSe30HypermodelConfiguration reads, with Token as its fallback
        // there.
        return (new HpoParameters.Builder())
                .parameter("chunkingClass", AutoMLExpandableBiesoChunking.class)
                .parameter("searchTClass", Content.class)
                .parameter("focusTClass", Token.class)
                .build();
    }
}
