/*
 * Supplies the document parser and extra HPO parameters for the classification hypermodel. The
 * parser comes from the shared classification factory, and the parameters name the data writer
 * class to use.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.uima.api.writer.AutoMLUnifiedPerDocumentDataWriter;
import com.dorsadex.vds.nlp.model.configuration.hpo.HpoParameters;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;

@ModelConfiguration
public class GenericClassificationParserConfiguration {

    @Named("autoMLDocumentParser")
    public AutoMLDocumentParser autoMLDocumentParser() {
        return AutoMLDocumentParsers.getClassificationParser();
    }

    @Named("otherParameters")
    public HpoParameters otherParameters() {
        // The Class object itself, not its name string, is stored under dataWriterClassName.
        return new HpoParameters.Builder()
                .parameter("dataWriterClassName", AutoMLUnifiedPerDocumentDataWriter.class)
                .build();
    }

}
