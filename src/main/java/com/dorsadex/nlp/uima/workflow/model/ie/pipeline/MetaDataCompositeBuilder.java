/*
 * Assembles a UIMA workflow pipeline that reads documents from a test directory, parses them, and
 * then attaches one or two output flows built by the nested OutputFlowBuilder. The first flow is
 * always added: it loads model-result metadata into the "evalResult" view, runs the composite
 * annotators, tags and colors the view, renders it as XML into "evalResultTagged" and writes that
 * under "_model-results". A second flow into "_log" is added only when a handlers JSON string is
 * supplied. Every setting arrives through the params map, and the nested Descriptor fills that map
 * under the same keys that buildPipeline reads.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.nlp.uima.annotator.ColoringTagAnnotationAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.BaseIeXmlOutputAnnotator;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.meta.BaseCompositeDataValueAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MataDataTagAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataReadAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.TaggedXmlFileAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ModelResultChunkMetaDataHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

public class MetaDataCompositeBuilder implements IPipelineBuilder {

  public static final String PARAM_TEST_FILES_DIR = "testFilesDir";
  public static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";
  public static final String PARAM_SUB_MODEL_JSON = "subModelsJson";
  public static final String PARAM_META_DATA_HANDLERS = "metaDataHandlers";
  public static final String PARAM_VIEW_NAME = "viewName";

  public static final String PARAM_DOCUMENT_PARSER = "documentParser";

  public static final String MODEL_RESULTS_DIR = "_model-results";
  public static final String LOG_DIR = "_log";

  @Override
  public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
    // The collection reader lists this directory, so it must be present in params; its value is
    // cast straight to String with no fallback.
    String testFileDir = (String) params.get(PARAM_TEST_FILES_DIR);

    CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Meta Data Composite Pipeline");
    pipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(testFileDir));
    // The parser description is always requested for PipelineType.TRAINING, whichever parser
    // getDocumentParser returns.
    pipeline.addComponent("Document Parser", getDocumentParser(params).getParserDescription(PipelineType.TRAINING));

    List<Class<? extends AnalysisComponent>> compositeAnnotatorClasses = new ArrayList<>();
    // The key is the literal written by Descriptor.compositeResultAnnotators, and its value is a
    // JSON list of annotator classes deserialized by JsonSerializationUtil.
    String compositeAnnotatorsConfig = (String) params.get("compositeResultAnnotators");

    if (compositeAnnotatorsConfig != null) {
      compositeAnnotatorClasses.addAll(JsonSerializationUtil.readObjectFromString(compositeAnnotatorsConfig));
    }

    // Added after any configured classes, so BaseCompositeDataValueAnnotator runs last; with no
    // config it is the only composite annotator.
    compositeAnnotatorClasses.add(BaseCompositeDataValueAnnotator.class);

    // The single ModelResultChunkMetaDataHandler is serialized to JSON by the list overload of
    // handlers before it reaches the read and tag annotators.
    new OutputFlowBuilder().params(params)
        .targetFolder(MODEL_RESULTS_DIR)
        .viewName("evalResult")
        .taggedViewName("evalResultTagged")
        .handlers(Arrays.<AnnotationMetaDataHandler>asList(new ModelResultChunkMetaDataHandler()))
        .annotatorClasses(compositeAnnotatorClasses)
        .build(pipeline);

    // The key matches Descriptor.metaDataHandlers, and the value is already JSON, so it goes to
    // the String overload unchanged.
    String optionalHandlers = (String) params.get("paramMetaDataHandlers");

    // A null, empty or whitespace-only value skips the log flow. This flow never sets
    // annotatorClasses, so build adds no extra annotators to it.
    if (StringUtils.isNotBlank(optionalHandlers)) {
      new OutputFlowBuilder().params(params)
          .targetFolder(LOG_DIR)
          .viewName("logged")
          .taggedViewName("loggedTagged")
          .handlers(optionalHandlers)
          .build(pipeline);
    }

    return pipeline;
  }

  /**
   * With no config the default IE parser is used; otherwise the JSON string is deserialized into
   * whatever DocumentParser type it names.
   */
  private DocumentParser getDocumentParser(Map<String, Object> params) throws ResourceInitializationException {
    String documentParserConfig = (String) params.get(PARAM_DOCUMENT_PARSER);
    DocumentParser documentParser;

    if (documentParserConfig == null) {
      documentParser = DocumentParsers.getIeParser();
    } else {
      try {
        documentParser = JsonSerializationUtil.readObjectFromString(documentParserConfig);
      } catch (IOException e) {
        // Wrapping the IOException lets malformed parser JSON surface as a resource initialization
        // failure from buildPipeline.
        throw new ResourceInitializationException(e);
      }
    }
    return documentParser;
  }

  /**
   * Fluent holder for one output flow, where each setter returns this. params must be set before
   * build, because build reads the eval directory and sub-model JSON from it.
   */
  private static class OutputFlowBuilder {
    private Map<String, Object> params;
    private String handlersJson;
    private String targetFolder;
    private String viewName;
    private String taggedViewName;
    private List<Class<? extends AnalysisComponent>> annotatorClasses;

    public void build(CustomWorkflowPipeline pipeline) throws Exception {
      // The same directory feeds the read annotator and is the base passed to the XML writer, so
      // input metadata and written output share one root.
      String evalResultDir = (String) params.get(PARAM_EVAL_META_DATA_DIR);

      // Putting viewName in the component names keeps the results flow and the log flow
      // distinguishable when both are added to one pipeline.
      pipeline.addComponent(String.format("Meta Data Read Annotator [%s]", viewName),
          MetaDataReadAnnotator.getDescription(
              (String) params.get(PARAM_SUB_MODEL_JSON),
              evalResultDir,
              handlersJson,
              viewName
          ));

      // Each class is added with default engine parameters, in list order, between the read step
      // and the tag step.
      if (annotatorClasses != null) {
        for (Class<? extends AnalysisComponent> annotatorClass : annotatorClasses) {
          pipeline.addComponent(AnalysisEngineFactory.createEngineDescription(annotatorClass));
        }
      }

      // The tagger gets the same handlers JSON as the read step, so both interpret the view's
      // metadata with the same handlers.
      pipeline.addComponent(String.format("Tag [%s]", viewName),
          MataDataTagAnnotator.getDescription(
              handlersJson,
              viewName
          ));

      pipeline.addComponent("Coloring TagAnotation-s",
          ColoringTagAnnotationAnnotator.getDescription(
              viewName
          ));

      // The XML output reads viewName and writes into taggedViewName, which the final writer then
      // reads.
      pipeline.addComponent(String.format("XML Output [%s]", viewName),
          BaseIeXmlOutputAnnotator.getDescription(
              viewName,
              taggedViewName
          ));

      pipeline.addComponent(String.format("Xml Write [%s]", viewName),
          TaggedXmlFileAnnotator.getDescription(
              evalResultDir,
              targetFolder,
              taggedViewName
          ));
    }


    public OutputFlowBuilder params(Map<String, Object> params) {
      this.params = params;

      return this;
    }

    /**
     * Serializes the handler list to JSON; this and the String overload both set handlersJson, so
     * the later call wins.
     */
    public OutputFlowBuilder handlers(List<AnnotationMetaDataHandler> handlers) throws IOException {
      this.handlersJson = JsonSerializationUtil.writeObjectToString(handlers);

      return this;
    }

    public OutputFlowBuilder annotatorClasses(List<Class<? extends AnalysisComponent>> annotatorClasses) {
      this.annotatorClasses = annotatorClasses;

      return this;
    }


    public OutputFlowBuilder handlers(String handlers) {
      this.handlersJson = handlers;

      return this;
    }

    public OutputFlowBuilder targetFolder(String targetFolder) {
      this.targetFolder = targetFolder;

      return this;
    }

    public OutputFlowBuilder viewName(String viewName) {
      this.viewName = viewName;

      return this;
    }

    public OutputFlowBuilder taggedViewName(String taggedViewName) {
      this.taggedViewName = taggedViewName;

      return this;
    }
  }

  /**
   * Typed builder for this pipeline's parameters; each setter stores a value under the key
   * buildPipeline reads.
   */
  public static class Descriptor extends PipelineDescriptor<MetaDataCompositeBuilder> {
    public Descriptor() {
      super(null);
    }

    public Descriptor(String name) {
      super(MetaDataCompositeBuilder.class, name);
    }

    @Override
    public Descriptor addParam(String name, String value) {
      // The narrowing cast lets chained calls keep returning Descriptor rather than the base type.
      return (Descriptor) super.addParam(name, value);
    }

    public Descriptor subModelsJson(String subModelsJson) {
      return addParam(PARAM_SUB_MODEL_JSON, subModelsJson);
    }

    public Descriptor testFilesDir(String testFilesDir) {
      return addParam(PARAM_TEST_FILES_DIR, testFilesDir);
    }

    public Descriptor evalMetaDataDir(String evalMetaDataDir) {
      return addParam(PARAM_EVAL_META_DATA_DIR, evalMetaDataDir);
    }

    public Descriptor metaDataHandlers(String metaDataHandlers) {
      return addParam("paramMetaDataHandlers", metaDataHandlers);
    }

    public Descriptor compositeResultAnnotators(String compositeResultAnnotators) {
      return addParam("compositeResultAnnotators", compositeResultAnnotators);
    }

    public Descriptor documentParser(String documentParser) {
      return addParam(PARAM_DOCUMENT_PARSER, documentParser);
    }
  }
}
