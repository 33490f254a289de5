/*
 * Builds the training pipeline that prepares the TF-IDF language model: it reads documents from
 * the training-set folder, parses them, runs the configured SDK annotators, then counts terms over
 * the full corpus and writes instances under the model folder. The configuration resolved from the
 * hyperModelClass parameter supplies the parser description, the annotator list and the class of
 * the counting component, so all stages share one experiment configuration. Components run in the
 * order they are added.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.dorsadex.nlp.uima.annotator.adapter.SdkAnnotatorAdapter;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.pipeline.parallel.ParallelInstanceDataWriter;
import com.dorsadex.nlp.uima.pipeline.parallel.ParallelTfIfAnnotator;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.apache.uima.analysis_component.AnalysisComponent;
import org.apache.uima.fit.factory.AnalysisEngineFactory;

public class PrepareTfidfLanguageModel implements IPipelineBuilder {

    /**
     * Keys into the params map given to buildPipeline; each value is cast to String, so callers
     * must store strings under them.
     */
    public static final String PARAM_TRAINING_SET_FOLDER = "mlTrainingSetFolder";
    public static final String PARAM_JSON_SUBEXTRACTOR = "mlJsonSubExtractor";
    public static final String PARAM_LANGUAGE_MODEL_FOLDER = "mlModelFolder";
    public static final String PARAM_RESOURCES_DIR = "resourcesDirectory";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        String trainingSetFolder = (String) params.get(PARAM_TRAINING_SET_FOLDER);
        String jsonSubExtractor = (String) params.get(PARAM_JSON_SUBEXTRACTOR);
        String languageModelFold = (String) params.get(PARAM_LANGUAGE_MODEL_FOLDER);
        String hyperModelClass = (String) params.get("hyperModelClass");

        // The configuration lookup must come first because the parser description, the annotator
        // JSON and the counts annotator class are all taken from the configuration map derived
        // here.
        IConfigurationsProvider configurationsProvider = ModelConfigurationUtils.getConfigurationForModel(hyperModelClass, params);
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(configurationsProvider.getConfigurationData());
        WorkflowConfiguration builder = ModelConfigurationUtils.getDocumentParserBuilder(configuration);

        // The same hpoId prefixes the pipeline name and is passed to the counting component as its
        // hpoId parameter.
        String hpoId = ModelConfigurationUtils.getHpoId(params);
        CustomWorkflowPipeline prepareTFIDFPipeline = new CustomWorkflowPipeline(hpoId + " : Prepare Tfidf LM")
                .setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(trainingSetFolder))
                .addComponent("Document Parser", builder.getParserDescription(PipelineType.TRAINING));
        // The processing type is derived from the same hyperModelClass used to load the
        // configuration, so both stay tied to one model.
        DescriptionBuilder sdkAnnotatorDB = (DescriptionBuilder) SdkAnnotatorAdapter.builder("SdkAnnotatorAdapterAnnotator")
                .processorsType(ModelConfigurationUtils.getAnnotatorProcessingType(hyperModelClass))
                .resourcesDir((String) params.get(PARAM_RESOURCES_DIR))
                .fieldsJson((String) params.get("fields"))
                .annotatorsJson(getAnnotatorsJson(configuration))
                .interruptOnTimeout(true);
        prepareTFIDFPipeline.addComponent(sdkAnnotatorDB);
        // Without a tfidfAnnotatorClass entry in the configuration, ParallelTfIfAnnotator is used;
        // the entry must hold a Class object rather than a class-name string, since it is cast
        // directly.
        Class<? extends AnalysisComponent> tfidfAnnotatorClass = (Class<? extends AnalysisComponent>) configuration
                .getOrDefault("tfidfAnnotatorClass", ParallelTfIfAnnotator.class);

        // The output directory is built by plain concatenation, so the model folder must end with
        // a separator: "/models/lm/" gives "/models/lm/instances/".
        prepareTFIDFPipeline.addComponent("Full Corpus Counts", AnalysisEngineFactory.createEngineDescription(
                tfidfAnnotatorClass,
                "countsExtractor", jsonSubExtractor,
                "hpoId", hpoId,
                "isTraining", true,
                "needToNormalizeScores", true,
                "dataWriterClassName", ParallelInstanceDataWriter.class.getName(),
                "outputDirectory", languageModelFold + "instances/"));
        return prepareTFIDFPipeline;
    }

    /**
     * Serializes the annotators listed in the configuration to one JSON string for the SDK
     * adapter; a serialization failure surfaces as IOException from buildPipeline.
     */
    private String getAnnotatorsJson(Map<String, Object> configuration) throws IOException {
        List<Annotator> annotators = ModelConfigurationUtils.getConfiguredAnnotators(configuration);
        return JsonSerializationUtil.writeObjectToString(annotators);
    }
}
