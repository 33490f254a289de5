/*
 * Lists the dimension spaces, each with a short name and the API type whose implementations belong
 * to it. dimensionSpaceForClass maps a component class to its space.
 */
package com.dorsadex.vds.nlp.model.configuration.hpo;

import com.dorsadex.automl.search.text.analyzer.GoldDataAnalyzer;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

public enum DimensionSpace {
    ANNOTATORS("annotators", Annotator.class),
    FEATURE_EXTRACTORS("FE", FeatureExtractor.class),
    NORMALIZERS("normalizers", Normalizer.class),
    POST_PROCESSORS("postProcessors", Processor.class),
    AUTO_ML_DOCUMENT_PARSER("autoMLDocumentParser", AutoMLDocumentParser.class),
    GOLD_DATA_ANALYZERS("goldDataAnalyzers", GoldDataAnalyzer.class),
    LEGACY_ANNOTATORS("legacyAnnotators", PipelineStep.class);

    private String name;

    /**
     * Specifies a java API type, which predeterminates this DimensionSpace space
     */
    private Class<?> defaultType;

    DimensionSpace(String name, Class<?> defaultType) {
        this.name = name;
        this.defaultType = defaultType;
    }

    public String getName() {
        return name;
    }

    public static DimensionSpace dimensionSpaceForClass(Class<?> type) {
        DimensionSpace resultSpace = null;
        // The loop does not stop at the first hit, so when a class is assignable to several
        // default types, the last matching constant in declaration order wins. A class
        // implementing both Annotator and Processor lands in POST_PROCESSORS.
        for (DimensionSpace space : values()) {
            if (space.defaultType.isAssignableFrom(type)) {
                resultSpace = space;
            }
        }
        // No matching default type means the class cannot be placed, and configuration fails.
        if (resultSpace == null) {
            throw new IllegalConfigurationException(String.format("Can't specify default space name for return type %s.", type));
        }
        return resultSpace;
    }
}
