/*
 * Builds a two-stage pipeline that reads documents from a training folder, parses them with a
 * document parser and then passes them to an annotator that computes tokenizer statistics.
 * buildPipeline takes all its inputs from a flat parameter map. The nested Descriptor is the
 * matching way to fill that map: each of its setters writes the same string key that the builder
 * later reads, so the two must change together.
 */
package com.dorsadex.automl.search.tokenizer;

import com.dorsadex.automl.tokenizer.annotator.CalculateTokenizerStatisticsAnnotator;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.docparser.DocumentParsers;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.pipeline.workflow.CustomWorkflowPipeline;
import com.dorsadex.nlp.uima.pipeline.workflow.IPipeline;
import com.dorsadex.nlp.uima.reader.AdvancedUriCollectionReader;
import com.dorsadex.nlp.uima.workflow.builder.IPipelineBuilder;
import com.dorsadex.nlp.uima.workflow.builder.PipelineDescriptor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.resource.ResourceInitializationException;

public class CalculateTokenizerStatisticsBuilder implements IPipelineBuilder {
    public static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    public static final String PARAM_WORKING_FOLDER = "workingFolder";

    @Override
    public IPipeline buildPipeline(Map<String, Object> params) throws Exception {
        String trainingSetFolder = (String) params.get(PARAM_TRAINING_SET_FOLDER);
        CustomWorkflowPipeline pipeline = new CustomWorkflowPipeline("Tokenizer statistics");
        // Documents come from the training-set directory; a non-String value under that key throws
        // ClassCastException at the cast above.
        pipeline.setCollectionReader(AdvancedUriCollectionReader.getDescriptionFromDirectory(trainingSetFolder));
        Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);

        // Added ahead of the statistics component; its description combines the experiment
        // configuration with the field list from the parameters.
        pipeline.addComponent("Document Parser", getDocParserDescription(params, configuration));

        pipeline.addComponent("Calculate statistics",
                getDescriptionBuilder(params)
        );

        return pipeline;
    }

    /**
     * Starts from the parser settings in the experiment configuration and marks every field code
     * from the "fields" JSON as a gold tag. It falls back to the IE parser when the configuration
     * names none, then returns the parser description for the TRAINING pipeline type.
     */
    private AnalysisEngineDescription getDocParserDescription(Map<String, Object> params, Map<String, Object> configuration) throws ResourceInitializationException {
        WorkflowConfiguration builder = ModelConfigurationUtils.getDocumentParserBuilder(configuration);
        String fieldsJson = (String) params.get("fields");
        builder.setGoldTags(FieldInfoUtils.getAllFieldCodes(FieldInfoJsonUtils.fromJson(fieldsJson)));

        if (builder.getDocParser() == null) {
            builder.setDocumentParser(DocumentParsers.getIeParser());
        }
        return builder.getParserDescription(PipelineType.TRAINING);
    }

    /**
     * Each setter is fed from a key the Descriptor writes: "componentRegister", "fields",
     * "tokenizerIdsFile" and "tokenizerStatisticsFolder". Keys missing from the map arrive as
     * null.
     */
    private DescriptionBuilder getDescriptionBuilder(Map<String, Object> params) {
        return new CalculateTokenizerStatisticsAnnotator.Builder("CalculateTokenizersStatisticsAnnotator")
                .componentRegisterPath((String) params.get("componentRegister"))
                .fieldsJson((String) params.get("fields"))
                .tokenizersIdsFile((String) params.get("tokenizerIdsFile"))
                .tokenizerStatisticsFolder((String) params.get("tokenizerStatisticsFolder"));
    }

    /**
     * Fills the parameter map that buildPipeline receives, with one fluent setter per key; the
     * no-argument form passes a null name.
     */
    static public class Descriptor extends PipelineDescriptor<CalculateTokenizerStatisticsBuilder> {
        public Descriptor() {
            this(null);
        }

        public Descriptor(String name) {
            super(CalculateTokenizerStatisticsBuilder.class, name);
        }

        /**
         * Narrows the inherited return type to Descriptor so the setters below can be chained.
         */
        @Override
        public Descriptor addParam(String name, String value) {
            return (Descriptor) super.addParam(name, value);
        }

        public Descriptor trainingSetFolder(String value) {
            return addParam(PARAM_TRAINING_SET_FOLDER, value);
        }

        public Descriptor componentRegister(String value) {
            return addParam("componentRegister", value);
        }

        /**
         * Stored under "tokenizerIdsFile", the key getDescriptionBuilder reads, not under the
         * method's own name.
         */
        public Descriptor tokenizerIds(String value) {
            return addParam("tokenizerIdsFile", value);
        }

        public Descriptor tokenizerStatisticsFolder(String value) {
            return addParam("tokenizerStatisticsFolder", value);
        }

        public Descriptor fieldsJson(String value) {
            return addParam("fields", value);
        }

        public Descriptor documentParser(String value) {
            return addParam("documentParser", value);
        }
    }
}
