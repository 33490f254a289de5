/*
 * Base for executors that share one parser, its configuration and a field-extraction consumer.
 * Subclasses parse a document definition with the parser, then hand the parsed Document to
 * process, which runs the consumer on it.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.executor;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.util.function.Consumer;

public abstract class BasePipelineExecutor implements PipelineExecutor {

    protected final AutoMLDocumentParser parser;
    protected final DocumentParserConfigurationData parserConfiguration;
    protected final Consumer<Document> feExtractionPipeline;

    protected BasePipelineExecutor(final AutoMLDocumentParser parser, final DocumentParserConfigurationData parserConfiguration, final Consumer<Document> feExtractionPipeline) {
        this.parser = parser;
        this.parserConfiguration = parserConfiguration;
        this.feExtractionPipeline = feExtractionPipeline;

    }

    /**
     * The consumer changes the document in place, and the same instance is returned so callers can
     * keep chaining calls on it.
     */
    protected Document process(final Document document) {
        feExtractionPipeline.accept(document);
        return document;
    }

}
