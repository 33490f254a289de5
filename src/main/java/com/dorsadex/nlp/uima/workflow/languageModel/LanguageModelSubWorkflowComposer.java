/*
 * Base composer for language-model sub-workflows. It reads the input, output and resources
 * directories, a minimum feature frequency and a document parser from the init parameters into
 * protected fields that subclasses use.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;

import java.util.Map;

public abstract class LanguageModelSubWorkflowComposer extends BaseSubFlowComposer {

    public static final String PARAM_INPUT_DIR = "inputDirectory";
    public static final String PARAM_OUTPUT_DIR = "outputDirectory";
    public static final String PARAM_RESOURCES_DIR = "resourcesDirectory";

    protected String inputDir;
    protected String outputDir;
    protected String resourcesDir;
    protected String fieldsJson;
    protected Integer minDocumentFeatureFrequency;
    protected AutoMLDocumentParser documentParser;

    @Override
    public void init(Map<String, Object> parameters) {
        super.init(parameters);
        this.inputDir = (String) parameters.get(PARAM_INPUT_DIR);
        this.outputDir = (String) parameters.get(PARAM_OUTPUT_DIR);
        this.resourcesDir = (String) parameters.get(PARAM_RESOURCES_DIR);
        // Unlike the directories, these two values come from the inherited params map rather than
        // the argument. The frequency must be a numeric string, or parseInt throws
        // NumberFormatException.
        String minDocFreq = (String) params.get("minFeaturesFrequency");
        // When the frequency is absent it defaults to 1.
        minDocumentFeatureFrequency = minDocFreq != null ? Integer.parseInt(minDocFreq) : 1;
        documentParser = (AutoMLDocumentParser)params.get("autoMLDocumentParser");
    }

}
