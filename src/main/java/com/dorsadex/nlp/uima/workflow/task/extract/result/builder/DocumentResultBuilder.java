/*
 * Turns an annotated document into the final result string. The template method process switches
 * the document into an editable mode that shows gold elements, runs the subclass's post-processing
 * and then its accuracy estimate, restores the earlier mode, and passes the document to the
 * wrapped transformer.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.builder;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.uima.workflow.task.extract.ExtractionDocumentPostProcessor;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.util.List;

public abstract class DocumentResultBuilder<T extends Document> implements AutoMLTransformer<T> {

    protected List<Processor> postProcessors;
    protected Path modelsFolder;
    protected AutoMLTransformer<T> transformer;
    protected ExtractionDocumentPostProcessor documentPostProcessor;

    public DocumentResultBuilder(AutoMLTransformer<T> transformer, List<Processor> postProcessors, Path modelsFolder) {
        this.transformer = transformer;
        this.postProcessors = postProcessors;
        this.modelsFolder = modelsFolder;
        this.documentPostProcessor = new ExtractionDocumentPostProcessor(postProcessors, modelsFolder);
    }

    @Override
    public String process(T annotatedDocument) {
        // Every document passed in must be an AutoMLDocument, or this cast throws
        // ClassCastException.
        DocumentMode previousMode = ((AutoMLDocument) annotatedDocument).getMode();
        ((AutoMLDocument) annotatedDocument).setMode(new DocumentMode().readOnly(false).showGoldElements(true));

        applyPostProcessors(annotatedDocument);

        calculateEstimatedAccuracy(annotatedDocument);

        ((AutoMLDocument) annotatedDocument).setMode(previousMode);

        // The transformer runs after the earlier mode is restored, so it sees the document in the
        // caller's mode along with all changes made above.
        return transformer.process(annotatedDocument);
    }

    public ExtractionDocumentPostProcessor getDocumentPostProcessor() {
        return documentPostProcessor;
    }

    protected abstract void applyPostProcessors(T annotatedDocument);

    protected abstract void calculateEstimatedAccuracy(T annotatedDocument);
}
