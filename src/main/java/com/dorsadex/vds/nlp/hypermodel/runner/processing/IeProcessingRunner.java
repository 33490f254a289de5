/*
 * Builds the extraction runner's document source and output descriptors for the base processing
 * runner. The document iterator reads files from the input directory and sends each one through a
 * pipeline assembled here in a fixed order: preprocessing, a view copy, document parsing with the
 * field codes as gold tags, and reading of stored extraction-tag metadata. The two descriptor
 * methods supply a results saver that writes raw and final results, and a metadata writer. The
 * writer uses the same handler type as the reader, so metadata written by one run can be read back
 * by a later one.
 */
package com.dorsadex.vds.nlp.hypermodel.runner.processing;

import com.dorsadex.nlp.uima.annotator.CopyViewAnnotator;
import com.dorsadex.nlp.uima.annotator.processing.PreProcessingAnnotator;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.IeDocumentIterator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.preprocessor.MetaManualTagRemovingPreprocessor;
import com.dorsadex.nlp.uima.preprocessor.SpaceRemovingPreprocessor;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.PreProcessingUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.run.ExtractionCollectionReader;
import com.dorsadex.nlp.uima.workflow.run.IeExecutionResultsSaveAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataReadAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ExtractionTagMetaDataHandler;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.collection.CollectionReaderDescription;
import org.apache.uima.resource.ResourceInitializationException;

@SuppressWarnings("unused")
public class IeProcessingRunner extends BaseProcessingRunner {

  @Override
  protected Iterator<Document> getDocumentIterator(
      Hypermodel model,
      Path input,
      Path extractMetaData,
      Path output) {
    try {
      // The output's parent directory is passed rather than the output itself; an output path with
      // no parent makes getParent return null, and the resulting exception is wrapped below.
      CollectionReaderDescription collectionReader = ExtractionCollectionReader.getDescriptionFromDirectory(
          input.toAbsolutePath().toString(),
          output.getParent().toAbsolutePath().toString());

      CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Local Statistics Pipeline");
      // Space removal and manual meta tag removal are serialized to JSON as one configuration,
      // listed in this order.
      pipeline.addComponent(new PreProcessingAnnotator.Builder("PreProcessing")
          .preprocessorConfigurations(PreProcessingUtils.toJson(Arrays.asList(
              new PreProcessorDescription(SpaceRemovingPreprocessor.class),
              new PreProcessorDescription(MetaManualTagRemovingPreprocessor.class)))));
      // Runs after preprocessing, so the copy between these two views sees the cleaned text.
      pipeline.addComponent(CopyViewAnnotator.getDescription("processedSourceView", "sourceDocumentView"));

      List<String> fieldCodes = FieldInfoUtils.getAllFieldCodes(fields);
      Map<String, Object> parameters = new HashMap<>();
      // The parser configuration receives the fields as JSON under the "fields" key.
      parameters.put("fields", GsonUtils.GSON.toJson(fields));
      DocumentParser documentParser = ComposerUtil.getDocumentParser(model.getConfigurationsProvider(parameters));
      // Every field code becomes a gold tag; duplicate codes collapse in the set.
      documentParser.setGoldTags(new HashSet<>(fieldCodes));
      pipeline.addComponent(documentParser.getParserDescription(PipelineType.TRAINING));

      // A single extraction-tag handler, matching the one given to the metadata writer.
      @SuppressWarnings("deprecation")
      String handlersJson = JsonSerializationUtil.writeObjectToString(Arrays.asList(
          new ExtractionTagMetaDataHandler()));
      // Reads metadata from the extractMetaData path into the initial view; the first argument is
      // left null.
      pipeline.addComponent(MetaDataReadAnnotator.getDescription(
          null, extractMetaData.toFile().getAbsolutePath(), handlersJson,
          "_InitialView"));

      return new IeDocumentIterator(collectionReader, pipeline.getPipeline(), fields);
    } catch (SdkException e) {
      // Rethrown as is, so an SdkException is not wrapped a second time.
      throw e;
    } catch (Exception e) {
      // Any other failure during setup reaches the caller as an SdkException that keeps the cause.
      throw new SdkException("Can't create document iterator.", e);
    }
  }

  @Override
  protected AnalysisEngineDescription getExecutionResultsSaveAnnotatorDescriptor(String outputFolderPath)
      throws ResourceInitializationException {
    // Results go to the raw/results and final/results locations under the output folder.
    return IeExecutionResultsSaveAnnotator.getDescription(outputFolderPath, "raw/results", "final/results");
  }

  @Override
  protected AnalysisEngineDescription getMetaDataWriterDescriptor(String outputFolderPath)
      throws ResourceInitializationException {
    return MetaDataWriteAnnotator.getDescription(outputFolderPath, Arrays.<AnnotationMetaDataHandler>asList(
        new ExtractionTagMetaDataHandler()));
  }

}
