/*
 * Supplies classification models with their document parser from
 * DocumentParsers.getClassificationParser, and with extra parameters that name the data writer and
 * the feature extractor.
 */
package com.dorsadex.vds.nlp.hypermodel.classify;

import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.pipeline.dividends.classifier.DynamicDividendsClassifierFeatures;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class GenericClassificationParserConfiguration {
    @Named("documentParser")
    public DocumentParser documentParser() {
        return DocumentParsers.getClassificationParser();
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        // The writer and feature extractor are passed as Class objects, not instances;
        // skipMissedGoldColumnPipeline is set explicitly to false.
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .parameter("featureExtractorAnnotatorClass",  DynamicDividendsClassifierFeatures.class)
                .parameter("skipMissedGoldColumnPipeline", Boolean.FALSE)


                .build();
    }

}
