/*
 * Parses the whole document definition in one pass and runs the shared extraction consumer on the
 * result.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.executor;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.function.Consumer;

public class DocumentExecutor extends BasePipelineExecutor {

    public DocumentExecutor(final AutoMLDocumentParser parser, final DocumentParserConfigurationData parserConfiguration,
                            final Consumer<Document> feExtractionPipeline) {
        super(parser, parserConfiguration, feExtractionPipeline);
    }

    public Document execute(final DocumentDefinition documentDefinition) {
        // Parsing has to come first because the extraction consumer works on the parsed Document,
        // not on the raw definition.
        return process(parser.process(documentDefinition, parserConfiguration));
    }

}
