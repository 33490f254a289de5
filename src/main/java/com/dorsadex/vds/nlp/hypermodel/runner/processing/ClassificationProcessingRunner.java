/*
 * Implements the classification variant of the processing runner. Documents for statistics come
 * from the input folder, are parsed by the hypermodel's document parser in training mode and are
 * enriched with stored meta-data through a classified-document handler. The results saver receives
 * the raw and final result subpaths, and the meta-data writer uses the same handler class as the
 * reader.
 */
package com.dorsadex.vds.nlp.hypermodel.runner.processing;

import com.google.common.collect.Maps;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.ClassificationDocumentIterator;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.ClassificationExecutionResultsSaveAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataClassificationReadAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ClassifiedDocumentMetaDataHandler;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Iterator;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class ClassificationProcessingRunner extends BaseProcessingRunner {

    @Override
    protected
    Iterator<Document> getDocumentIterator(Hypermodel model, Path input, Path extractMetaData, Path output) {
        // Any failure while building the reader or pipeline surfaces as SdkException; one that is
        // already an SdkException is rethrown unchanged rather than wrapped again.
        try {
            // Create collection reader from input directory.
            CollectionReaderDescription collectionReader = AdvancedUriCollectionReader.getDescriptionFromDirectory(input.toAbsolutePath().toString());

            // Create a custom pipeline for statistics.
            CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Local Statistics Pipeline");

            // Create document parser from HyperModel.
            DocumentParser documentParser = ComposerUtil.getDocumentParser(model.getConfigurationsProvider(Maps.newHashMap()));
            // Add parser to the pipeline.
            pipeline.addComponent(documentParser.getParserDescription(PipelineType.TRAINING));

            // Add meta data reader.
            String handlersJson = JsonSerializationUtil.writeObjectToString(Arrays.asList(new ClassifiedDocumentMetaDataHandler()));
            // Meta-data is read from the extractMetaData folder into the default sofa, so the
            // folder the caller chooses, raw or final, decides which meta-data the statistics see.
            pipeline.addComponent(MetaDataClassificationReadAnnotator.getDescription(extractMetaData.toAbsolutePath().toString(), handlersJson, CAS.NAME_DEFAULT_SOFA));

            // Return iterator.
            return new ClassificationDocumentIterator(collectionReader, pipeline.getPipeline());
        } catch (SdkException e) {
            throw e;
        } catch (Exception e) {
            throw new SdkException("Can't create document iterator.", e);
        }
    }

    @Override
    protected AnalysisEngineDescription getExecutionResultsSaveAnnotatorDescriptor(String outputFolderPath) throws ResourceInitializationException {
        // The saver gets the output root plus the relative raw/results and final/results folders.
        return ClassificationExecutionResultsSaveAnnotator.getDescription(outputFolderPath, RAW_RESULT, FINAL_RESULT);
    }

    @Override
    protected AnalysisEngineDescription getMetaDataWriterDescriptor(String outputFolderPath) throws ResourceInitializationException {
        // This uses the same handler class as the meta-data reader in getDocumentIterator.
        return MetaDataWriteAnnotator.getDescription(outputFolderPath, Arrays.<AnnotationMetaDataHandler>asList(new ClassifiedDocumentMetaDataHandler()));
    }
}
