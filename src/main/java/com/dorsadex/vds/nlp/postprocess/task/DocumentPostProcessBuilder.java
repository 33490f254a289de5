/*
 * Assembles a document post-processing pipeline over a directory, driven entirely by a
 * string-keyed params map. Documents are read from the input directory, loaded into a raw view,
 * parsed, optionally given checker-model results, post-processed, colored, rendered to XML in a
 * separate view and written to the output directory. The checker steps are added only for child
 * fields whose checker flag in the same map is true. The nested Descriptor records the builder
 * class and its parameters as strings.
 */
package com.dorsadex.vds.nlp.postprocess.task;

import com.dorsadex.nlp.uima.annotator.ColoringTagAnnotationAnnotator;
import com.dorsadex.nlp.uima.annotator.UriToDocumentTextAnnotator;
import com.dorsadex.nlp.uima.annotator.ie.BaseIeXmlOutputAnnotator;
import com.dorsadex.nlp.uima.annotator.processing.IePostProcessingAnnotator;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.util.checker.CheckerConstants;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.task.checker.CheckerModelValidationResultAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataReadAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.TaggedXmlFileAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.CheckerModelResultAnnotationHandler;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentPostProcessBuilder implements IPipelineBuilder {

    private static final Logger logger = LoggerFactory.getLogger(DocumentPostProcessBuilder.class);

    /**
     * Keys looked up in the params map. "fields" and "postProcessors" are read by literal name
     * instead.
     */
    public static final String PARAM_INPUT_DIR = "paramSourceDir";
    public static final String PARAM_OUTPUT_DIR = "paramTargetDir";
    public static final String PARAM_DOCUMENT_PARSER = "documentParser";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";
    public static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {

        CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Post Processing Pipeline");
        pipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory((String) params.get(PARAM_INPUT_DIR)));

        // Loads each document's content into the view "rawSourceView", where the parser picks it
        // up.
        pipeline.addComponent("LoadDocumentContentAnnotator", UriToDocumentTextAnnotator
                .getDescriptionForView("rawSourceView"));

        DocumentParser documentParser;
        // A serialized parser in the params replaces the default IE parser. The value must be JSON
        // that JsonSerializationUtil can turn back into a DocumentParser.
        if (params.containsKey(PARAM_DOCUMENT_PARSER)) {
            documentParser = (DocumentParser) JsonSerializationUtil.readObjectFromString((String) params.get(PARAM_DOCUMENT_PARSER));
        } else {
            documentParser = DocumentParsers.getIeParser();
        }

        pipeline.addComponent("Document Parser", documentParser.getParserDescription(PipelineType.PRODUCTION));

        String fieldsJsonParam = (String) params.get("fields");
        List<String> checkerModelFields = getCheckerModelFields(params);
        // Without at least one flagged field, both checker components are skipped and the pipeline
        // goes straight to post-processing.
        if (!checkerModelFields.isEmpty()) {
            logger.info("Apply checker model results for fields {}", checkerModelFields);
            // Reads checker metadata from the evaluation metadata directory into the initial view,
            // using a serialized list holding one CheckerModelResultAnnotationHandler.
            pipeline.addComponent(MetaDataReadAnnotator.getDescription(GsonUtils.GSON.toJson(checkerModelFields),
                    (String) params.get(PARAM_EVAL_META_DATA_DIR),
                    JsonSerializationUtil.writeObjectToString(Arrays
                            .asList(new CheckerModelResultAnnotationHandler())),
                    "_InitialView"));
            pipeline.addComponent(CheckerModelValidationResultAnnotator.getDescription("_InitialView"));
        }

        // Receives the post-processor definitions, the same fields JSON that drives checker
        // selection, and the resources directory, all as raw strings from params.
        pipeline.addComponent("PostProcessing annotator", (DescriptionBuilder) new IePostProcessingAnnotator.Builder()
                .processorsData((String) params.get("postProcessors")).fieldsInfo(fieldsJsonParam).resourcesDir((String) params.get(PARAM_RESOURCES_DIR)));

        pipeline.addComponent("Coloring TagAnotation-s", ColoringTagAnnotationAnnotator
                .getDescription("_InitialView"));

        // One name serves both steps, so the writer reads the same view that the XML output
        // annotator fills.
        final String xmlView = "taggedDocumentView";
        pipeline.addComponent(String.format("XML Output [%s]", "_InitialView"), BaseIeXmlOutputAnnotator
                .getDescription("_InitialView", xmlView));
        pipeline.addComponent(String.format("Xml Write [%s]", xmlView), TaggedXmlFileAnnotator
                .getDescription((String) params.get(PARAM_OUTPUT_DIR), xmlView));

        return pipeline;
    }

    /**
     * Example: a child field "amount" with params entry join("amount", "checkerModelSuccess") =
     * true is kept and mapped to its checker field code. A missing or false entry skips it, and a
     * non-Boolean value fails the cast.
     */
    private List<String> getCheckerModelFields(Map<String, Object> params) {
        String fieldsJson = (String) params.get("fields");
        List<FieldInfo> fields = FieldInfoJsonUtils.fromJson(fieldsJson);
        List<FieldInfo> childFields = FieldInfoUtils.getAllChildren(fields);
        return childFields.stream().map(FieldInfo::getCode)
                .filter(field -> {
                    Object applyCheckerModel = params.get(ProcessVariableUtil.join(field, "checkerModelSuccess"));
                    return applyCheckerModel != null && (boolean) applyCheckerModel;
                }).map(CheckerConstants::getCheckerModelFieldCode)
                .collect(Collectors.toList());
    }

    /**
     * Describes this builder as a class plus string parameters, from which the pipeline can be
     * built later.
     */
    public static class Descriptor extends PipelineDescriptor<DocumentPostProcessBuilder> {
        public Descriptor() {
            // The no-argument form passes null as the builder class.
            super(null);
        }

        public Descriptor(String name) {
            super(DocumentPostProcessBuilder.class, name);
        }

        /**
         * Narrows the return type so chained addParam calls keep the Descriptor type.
         */
        @Override
        public Descriptor addParam(String name, String value) {
            return (Descriptor) super.addParam(name, value);
        }
    }
}
