/*
 * Builds a composite-extraction UIMA pipeline and writes its XML description to pipeline-AE.xml in
 * the output folder. execute calls createPipeline, which appends components in a fixed order:
 * preprocessing, document parsing, extraction-tag removal, the composite annotator, a raw-results
 * snapshot, metadata writing, post-processing, accuracy estimation, HTML link-text repair and
 * final results. The injected @Parameter fields feed the component builders. The ${workingDir} and
 * ${localCacheDir} placeholders are passed on as literal strings and are not expanded in this
 * class. The nested Descriptor offers typed setters that store values under the same parameter
 * names the fields are bound to.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.common.io.Files;
import com.dorsadex.nlp.uima.annotator.accuracy.MapScoreToEstimatedAccuracyIeAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.BaseIeXmlOutputAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.RemoveExtractionTagsAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.chunk.ReplaceHtmlPageLinkTextAnnotator;
import com.dorsadex.nlp.uima.annotator.processing.IePostProcessingAnnotator;
import com.dorsadex.nlp.uima.annotator.processing.PreProcessingAnnotator;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.docparser.IeDocumentReader;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.util.FileUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.PreProcessingUtils;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ExtractionTagMetaDataHandler;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.resource.ResourceInitializationException;

public class IeCompositeExtractionPipelineTask extends BaseTask {
    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String PARAM_SUB_MODEL_JSON = "subModelsJson";
    public static final String PARAM_OUTPUT_DIR = "outputDir";
    public static final String PARAM_DOCUMENT_PARSER = "documentParser";
    public static final String PARAM_MODEL_DIR = "modelDir";
    public static final String PARAM_COMPOSITE_ANNOTATOR_CLASS = "compositeAnnotatorClass";
    /**
     * The egid field and Descriptor.egid both use this constant, so the parameter must be set
     * through it rather than through a hand-typed name.
     */
    public static final String PARAM_EGID = "egid\'";
    public static final String PARAM_PREPROCESSOR_CONFIGURATIONS=
            "preprocessorConfigurations";

    /**
     * Kept as an unexpanded placeholder. Concatenation adds no separator, so WORKING_DIR +
     * "../resources/" yields "${workingDir}../resources/".
     */
    private static final String WORKING_DIR = "${workingDir}";
    private static final String CACHE_DIR = "${localCacheDir}";

    @Parameter(PARAM_OUTPUT_FOLDER)
    protected String outputFolder;

    @Parameter(PARAM_SUB_MODEL_JSON)
    protected String subModelsJson;

    @Parameter(PARAM_OUTPUT_DIR)
    protected String outputDir;

    @Parameter(PARAM_MODEL_DIR)
    protected String modelDir;

    /**
     * Used when the parameter is not supplied. The cast is needed because the field's wildcard
     * type is wider than the class literal's type.
     */
    @Parameter(PARAM_COMPOSITE_ANNOTATOR_CLASS)
    protected Class<? extends AnalysisComponent> compositeAnnotatorClass =
            (Class<? extends AnalysisComponent>) IeCompositeAnnotatorDecorator.class;

    @Parameter(PARAM_EGID)
    protected String egid;

    /**
     * A JSON-serialized DocumentParser. When it is null, getDocumentParser falls back to the
     * default IE parser.
     */
    @Parameter(PARAM_DOCUMENT_PARSER)
    protected String documentParserConfig;

    @Parameter("fields")
    protected String fields;

    /**
     * Bound to the "postProcessors" key and handed to the post-processing annotator as its
     * processor data.
     */
    @Parameter("postProcessors")
    private String processorsData;

    @Parameter(PARAM_PREPROCESSOR_CONFIGURATIONS)
    private String preprocessorConfigurations;

    /**
     * Builds the pipeline, then replaces pipeline-AE.xml: parent directories are created, any
     * existing file is deleted and recreated, and the XML is written as UTF-8. Any exception,
     * including parser or I/O failures, is rethrown wrapped in SdkException.
     */
    @Override
    public void execute() {
        try {
            CustomWorkflowPipeline extractPipeline = createPipeline();
            File outputFile = new File(outputFolder, "pipeline-AE.xml");
            Files.createParentDirs(outputFile);
            FileUtils.deleteFileIfExists(outputFile);
            outputFile.createNewFile();
            // try-with-resources closes the writer even if toXML throws.
            try (BufferedWriter writer = Files.newWriter(outputFile, StandardCharsets.UTF_8)) {
                extractPipeline.getPipeline().toXML(writer);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Components run in the order they are added, and several steps depend on views filled by
     * earlier ones. taggedDocumentRawResults snapshots _InitialView before post-processing so that
     * rawResults can be built from it. Later, beforeHtmlFixTaggedDocument is repaired into
     * taggedDocumentView for the final results.
     */
    protected CustomWorkflowPipeline createPipeline() throws ResourceInitializationException {
        CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("composite extract");

        pipeline.addComponent((DescriptionBuilder) new PreProcessingAnnotator.Builder("PreProcessing")
                .preprocessorConfigurations(preprocessorConfigurations));

        // Requests the PRODUCTION description. Unreadable parser JSON surfaces here as a
        // ResourceInitializationException.
        pipeline.addComponent("Document Parser", getDocumentParser().getParserDescription(PipelineType.PRODUCTION));

        pipeline.addComponent("Remove Extraction Tags", RemoveExtractionTagsAnnotator.getDescription());


        // Receives the placeholder directories, egid and the fields JSON, so these must be set
        // before the pipeline is built.
        pipeline.addComponent("Composite Annotator",
                IeCompositeAnnotatorDecorator.getDescription(compositeAnnotatorClass, WORKING_DIR, egid, fields, CACHE_DIR));

        pipeline.addComponent((DescriptionBuilder) new BaseIeXmlOutputAnnotator.Builder(String.format("XML Output to [%s]", "taggedDocumentRawResults")).
                sourceViewName("_InitialView").
                targetViewName("taggedDocumentRawResults"));

        // Captures results before post-processing alters the annotations, and writes them to the
        // rawResults view.
        pipeline.addComponent(new FinalResultsAnnotator.Builder("Build Raw results before Post Processing").egid(egid).
                targetView("rawResults").taggedTextView("taggedDocumentRawResults"));

        // ExtractionTagMetaDataHandler is the only handler attached.
        pipeline.addComponent("Write meta-data for local run",
                MetaDataWriteAnnotator.getDescription(null,
                        Arrays.<AnnotationMetaDataHandler>asList(new ExtractionTagMetaDataHandler())));

        // The resources directory resolves to "${workingDir}../resources/", with no slash between
        // the placeholder and "..".
        pipeline.addComponent((DescriptionBuilder) new IePostProcessingAnnotator.Builder("Post-Processing Annotator").
                fieldsInfo(fields)
                .processorsData(processorsData)
                .resourcesDir(WORKING_DIR + "../resources/"));

        pipeline.addComponent((DescriptionBuilder) new MapScoreToEstimatedAccuracyIeAnnotator.Builder("Estimate Accuracy by Score").modelDir(WORKING_DIR));

        // fix html errors before final results
        pipeline.addComponent((DescriptionBuilder) new BaseIeXmlOutputAnnotator.Builder(String.format("XML Output to [%s]", "beforeHtmlFixTaggedDocument")).
                sourceViewName("_InitialView").
                targetViewName("beforeHtmlFixTaggedDocument"));
        // Reads the snapshot taken just before it and writes the repaired XML to
        // taggedDocumentView.
        pipeline.addComponent((DescriptionBuilder) new ReplaceHtmlPageLinkTextAnnotator.Builder("Fix html errors XML Output").
                sourceViewName("beforeHtmlFixTaggedDocument").
                targetViewName("taggedDocumentView"));
        // Unlike the raw-results step, this step sets no target or tagged-text view, so it relies
        // on the builder's defaults.
        pipeline.addComponent(new FinalResultsAnnotator.Builder("Build Final Results").egid(egid));


        return pipeline;
    }

    /**
     * With a null config it uses DocumentParsers.getIeParser(). Otherwise it deserializes the JSON
     * and wraps any IOException in ResourceInitializationException. In both cases the reader is
     * then set to read "processedSourceView", replacing whatever reader the parser had.
     */
    private DocumentParser getDocumentParser() throws ResourceInitializationException {
        DocumentParser documentParser;
        if (documentParserConfig == null) {
            documentParser = DocumentParsers.getIeParser();
        } else {
            try {
                documentParser = JsonSerializationUtil.readObjectFromString(documentParserConfig);
            } catch (IOException e) {
                throw new ResourceInitializationException(e);
            }
        }
        documentParser.setDocumentReader(new IeDocumentReader("processedSourceView"));
        return documentParser;
    }

    /**
     * Generic so that subclasses of the task can reuse these setters. The no-arg constructor casts
     * through raw Class because the class literal cannot carry T.
     */
    public static class Descriptor<T extends  IeCompositeExtractionPipelineTask> extends TaskDescriptor<T> {
        public Descriptor() {
            super((Class<T>) (Class)  IeCompositeExtractionPipelineTask.class);
        }
        public Descriptor(Class<T> taskClass) {
            super(taskClass);
        }

        /**
         * Narrows the return type so that chained setters keep returning Descriptor.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor outputFolder(String outputFolder) {
            return parameter(PARAM_OUTPUT_FOLDER, outputFolder);
        }
        public Descriptor subModelsJson(String subModelsJson) {
            return parameter(PARAM_SUB_MODEL_JSON, subModelsJson);
        }

        public Descriptor outputDir(String outputDir) {
            return parameter(PARAM_OUTPUT_DIR, outputDir);
        }

        public Descriptor modelDir(String modelDir) {
            return parameter(PARAM_MODEL_DIR, modelDir);
        }

        public Descriptor compositeAnnotatorClass(Class<? extends AnalysisComponent> compositeAnnotatorClass) {
            return parameter(PARAM_COMPOSITE_ANNOTATOR_CLASS, compositeAnnotatorClass);
        }

        public Descriptor egid(String egid) {return parameter(PARAM_EGID, egid); }
        public Descriptor processorsData(String processorsData) {return parameter("postProcessors", processorsData); }
        public Descriptor fields(String fields) {return parameter("fields", fields); }
        public Descriptor preprocessorConfigurations(String preprocessorConfigurations) {
            return parameter(PARAM_PREPROCESSOR_CONFIGURATIONS, preprocessorConfigurations);
        }
        /**
         * Serializes the descriptions with PreProcessingUtils.toJson and stores the result through
         * the string overload.
         */
        public Descriptor preprocessorConfigurations(List<PreProcessorDescription> preProcessorDescriptions) {
            return preprocessorConfigurations(
                    PreProcessingUtils.toJson(preProcessorDescriptions));
        }

        /**
         * The literal "documentParser" equals PARAM_DOCUMENT_PARSER, so the value binds to
         * documentParserConfig.
         */
        public Descriptor documentParser(String documentParser) {return parameter("documentParser", documentParser);}
    }
}
