/*
 * Assembles the production extraction pipeline from a flat parameter map. An experiment
 * configuration derived from the same map supplies the document parser, the SDK annotators, the
 * feature extractors, the ML config and the post-annotators. Components are added in order:
 * parser, annotator adapter, the extraction engine named by extractorClass, post-annotators, a
 * meta-data writer, a raw-results snapshot, post-processing, accuracy estimation and final
 * results. The raw snapshot is taken before post-processing and the final results after accuracy
 * mapping.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline;

import com.dorsadex.nlp.uima.annotator.accuracy.MapScoreToEstimatedAccuracyClassificationAnnotator;
import com.dorsadex.nlp.uima.annotator.adapter.SdkAnnotatorAdapter;
import com.dorsadex.nlp.uima.annotator.processing.ClassificationPostProcessingAnnotator;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.pipeline.util.PipelineUtils;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationFinalResultsAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.MetaDataWriteAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.ClassifiedDocumentMetaDataHandler;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.fit.factory.AnalysisEngineFactory;

public class ExtractPipelineBuilder implements IPipelineBuilder {

    /**
     * Key names for the params map, public so callers that fill the map can use the same strings.
     */
    public static final String PARAM_MODEL_FOLDER = "modelFolder";
    public static final String PARAM_EXTRACTOR_CLASS = "extractorClass";

    public static final String PARAM_EXTRACTORS_JSON = "extractorsJson";
    public static final String PARAM_IS_TRAINING = "isTraining";
    public static final String PARAM_PARAMETERS_JSON = "parametersJson";
    public static final String PARAM_RESOURCES_DIR = "resourcesDir";
    public static final String PARAM_WORKING_DIR = "workingDir";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        // Each value is cast straight from the map. A key must hold a String or be absent, which
        // gives null; any other type throws ClassCastException.
        String modelFolder = (String)params.get(PARAM_MODEL_FOLDER);
        String languageModelFolder = (String)params.get("languageModelFolder");
        String extractorClass = (String)params.get(PARAM_EXTRACTOR_CLASS);
        String isTraining = (String)params.get(PARAM_IS_TRAINING);
        String resourcesDir = (String)params.get(PARAM_RESOURCES_DIR);

        // This configuration drives the parser, annotator, extractor, ML and post-annotator
        // choices below. Post-processors and the accuracy model dir come from params directly.
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

        CustomWorkflowPipeline extractPipeline = new CustomWorkflowPipeline("extract");

        // Document Parser

        WorkflowConfiguration builder = ModelConfigurationUtils.getDocumentParserBuilder(configuration);
        extractPipeline.addComponent("Document Parser",
                builder.getParserDescription(PipelineType.PRODUCTION));

        // Annotators

        List<Annotator> annotators = ModelConfigurationUtils.getConfiguredAnnotators(configuration);
        // The configured annotators are handed to the adapter as JSON text, not as objects.
        String annotatorsJson = JsonSerializationUtil.writeObjectToString(annotators);
        // Both timeout settings are optional: when getAsInteger yields an empty Optional,
        // orElse(null) passes null to the builder. Interruption on timeout is switched off.
        SdkAnnotatorAdapter.Builder sdkAnnotatorDB = SdkAnnotatorAdapter.builder("SdkAnnotatorAdapterAnnotator")
                .processorsType(ModelConfigurationUtils.getAnnotatorProcessingType(params))
                .fieldsJson((String)params.get("fields"))
                .resourcesDir(resourcesDir)
                .annotatorsJson(annotatorsJson)
                .timeout(ParameterConvertionUtils.getAsInteger(params.get("annotatorTimeLimit")).orElse(null))
                .numTimeoutsToBan(ParameterConvertionUtils.getAsInteger(
                        params.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .interruptOnTimeout(false);
        extractPipeline.addComponent(sdkAnnotatorDB);

        List<FeatureExtractor> extractors = ModelConfigurationUtils.getFeatureExtractorList(configuration);
        IMlConfig mlConfig = ModelConfigurationUtils.getMlConfig(configuration);
        List<Object> feParams = new ArrayList<>();
        // uimaFIT takes alternating name/value pairs, so each name is added directly before its
        // value. For example, isTraining "true" becomes ("isTraining", true).
        // BooleanUtils.toBoolean turns null or an unrecognised string into false.
        feParams.add(PARAM_IS_TRAINING);         feParams.add(BooleanUtils.toBoolean(isTraining));
        feParams.add("interruptOnTimeout");      feParams.add(false);
        feParams.add("isExtractOnly");           feParams.add(true);
        feParams.add("needToNormalizeScores");   feParams.add(mlConfig.isNormalizeScore());
        feParams.add("FE");                      feParams.add(JsonSerializationUtil.writeObjectToString(extractors));
        feParams.add("languageModelFolder");     feParams.add(languageModelFolder);
        // The path is plain concatenation, so modelFolder needs a trailing separator: "/m/" gives
        // "/m/model.jar", while "/m" gives "/mmodel.jar".
        feParams.add("classifierJarPath");       feParams.add(modelFolder + "model.jar");
        // Settings for FE
        Integer feTimeLimit = (Integer) params.get("featureExtractorTimeLimit");
        // Unlike the annotator limits, the FE limits are cast directly to Integer, so they must
        // already be Integer objects. When a limit is absent, its pair is left out entirely.
        if( feTimeLimit != null ) {
            feParams.add("featureExtractorTimeLimit");
            feParams.add(feTimeLimit);
        }
        Integer feNumTimeoutToBan = (Integer) params.get("numberOfFeatureExtractorTimeoutsToBan");
        if( feNumTimeoutToBan != null ) {
            feParams.add("numberOfFeatureExtractorTimeoutsToBan");
            feParams.add(feNumTimeoutToBan);
        }
        // Class.forName loads the engine by name. An unknown name throws ClassNotFoundException,
        // which buildPipeline propagates. The cast is unchecked, so the class must be an
        // AnalysisComponent for the description to work.
        extractPipeline.addComponent(
                AnalysisEngineFactory.createEngineDescription((Class<? extends AnalysisComponent>) Class.forName(extractorClass),
                        feParams.toArray(new Object[feParams.size()])));

        // Post-Annotators

        List<PipelineStep> postPipelineSteps = ModelConfigurationUtils.getConfiguredPostAnnotators(configuration);
        // Post-annotators from the configuration run after extraction and before meta data is
        // written.
        PipelineUtils.addPipelineSteps(extractPipeline, postPipelineSteps, PipelineType.PRODUCTION);

        // Meta data is written with only a ClassifiedDocumentMetaDataHandler.
        extractPipeline.addComponent(MetaDataWriteAnnotator.getDescription(null,
                Arrays.<AnnotationMetaDataHandler>asList(
                        new ClassifiedDocumentMetaDataHandler()
                )));

        // Post-Processing & Final Results

        String postProcessorsData = (String) params.get("postProcessors");
        // Copies results from _InitialView into the rawResults view before post-processing changes
        // them.
        extractPipeline.addComponent("Build Raw results before Post Processing",
                new ClassificationFinalResultsAnnotator.Builder()
                        .sourceView("_InitialView")
                        .targetView("rawResults"));

        extractPipeline.addComponent("Post-Processing Annotator",
                new ClassificationPostProcessingAnnotator.Builder()
                        .processorsData(postProcessorsData)
                        .resourcesDir(resourcesDir));

        // The accuracy mapping reads its model from the workingDir param, not from modelFolder.
        extractPipeline.addComponent("Predict Accuracy by Score",
                new MapScoreToEstimatedAccuracyClassificationAnnotator.Builder()
                        .modelDir((String)params.get(PARAM_WORKING_DIR)));

        // Built last, so finalResults reflects post-processing and accuracy mapping, unlike
        // rawResults.
        extractPipeline.addComponent("Build Final Results",
                new ClassificationFinalResultsAnnotator.Builder()
                        .sourceView("_InitialView")
                        .targetView("finalResults"));

        return extractPipeline;
    }

}
