/*
 * Classification variant of the result builder. It sends the document through the shared
 * post-processor and then maps scores to estimated accuracy with a processor that reads from the
 * models folder.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.result.builder.classification;

import com.dorsadex.nlp.uima.annotator.accuracy.MapScoreToEstimatedAccuracyClassificationProcessor;
import com.dorsadex.nlp.uima.workflow.task.extract.result.builder.DocumentResultBuilder;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.util.List;

public class ClassificationDocumentResultBuilder extends DocumentResultBuilder<ClassificationDocument> {

    public ClassificationDocumentResultBuilder(AutoMLTransformer finalResultTransformer, List<Processor> postProcessors, Path modelsFolder) {
        super(finalResultTransformer, postProcessors, modelsFolder);
    }

    @Override
    protected void applyPostProcessors(ClassificationDocument annotatedDocument) {
        documentPostProcessor.process(annotatedDocument);

    }

    @Override
    protected void calculateEstimatedAccuracy(ClassificationDocument annotatedDocument) {
        // A new accuracy processor is built from modelsFolder on every call, so nothing carries
        // over between documents.
        MapScoreToEstimatedAccuracyClassificationProcessor estimatedAccuracyProcessor = new MapScoreToEstimatedAccuracyClassificationProcessor(this.modelsFolder);
        estimatedAccuracyProcessor.process(annotatedDocument);
    }
}
