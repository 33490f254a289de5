/*
 * Runs extraction on image documents through a Python custom pipeline and writes both raw and
 * final results. The constructor records the model folder and params and resolves the pipeline.
 * init must run before process: it loads the hypermodel's fixed configuration, reads the execution
 * profile and output folder, then builds and initializes the processors, the writer, its two
 * output layouts and the two result transformers. process parses a document definition, lets each
 * processor work on the document, then transforms and writes the raw and final results, returning
 * the final content. destroy releases the processors and the final transformer's post processor.
 * Subclasses can override the protected factory methods.
 */
package com.dorsadex.automl.search.custom.pipeline.python.image;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.dorsadex.automl.search.custom.CustomPipeline;
import com.dorsadex.automl.search.custom.CustomPipelineUtils;
import com.dorsadex.automl.search.custom.pipeline.python.image.processor.PythonImageProcessPipelineProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.extract.ImageResultTransformer;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionWriterConfiguration;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.image.transform.ImageModelResultWriter;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public abstract class BaseImageExtractionDocumentProcessor implements ExtractionDocumentProcessor {

    protected CustomPipeline customPipeline;

    /**
     * Path to the model (top level folder of model, from which resources are referenced)
     */
    protected Path modelsFolder;
    protected Path outputFolder;

    protected AutoMLDocumentParser parser;
    protected DocumentParserConfigurationData parserConfigurationData;

    protected Map<String, Object> params;

    protected List<Processor> postProcessors;

    protected List<AutoMLProcessor> processors;

    /**
     * Flag indicating whether we are in production execution mode.
     */
    protected boolean productionExecution = true;

    protected ExtractionResultWriter resultWriter;
    protected ExtractionWriterConfiguration rawWriterConfiguration;
    protected ExtractionWriterConfiguration finalWriterConfiguration;
    protected AutoMLTransformer<Document> rawResultTransformer;
    protected AutoMLTransformer<Document> finalResultTransformer;

    public BaseImageExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        this.modelsFolder = modelsFolder;
        this.params = params;
        // The pipeline is resolved once here, so the processor built during init uses this value
        // rather than rereading params.
        this.customPipeline = CustomPipelineUtils.getPipeline(params);
    }

    @OnInit
    public void init() throws Exception {
        ConfigurationData configurationData = getFixedConfigurationData();
        postProcessors = configurationData.getPostProcessors();

        // A missing "executionProfile" falls back to PRODUCTION; toString followed by valueOf
        // accepts either the enum or its name, and an unknown name makes valueOf throw
        // IllegalArgumentException, failing init.
        productionExecution = ExecutionProfile.PRODUCTION.equals(
                ExecutionProfile.valueOf(params.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION).toString()));

        parser = configurationData.getAutoMlParser();
        // No builder options are set, so documents are parsed without pre-processors or field
        // definitions.
        parserConfigurationData = new DocumentParserConfigurationData.Builder().build();

        // This must be read before prepareDocumentProcessors, because the Python processor embeds
        // the output folder; when params has no "outputFolder" it stays null and the processor
        // gets a null output dir.
        outputFolder = (Path) params.get("outputFolder");

        processors = prepareDocumentProcessors();
        // Each processor receives its OnInit call with an empty parameter map before any document
        // is processed; destroy mirrors this in the same list order.
        processors.forEach(autoMLProcessor -> LifecycleEventExecutor.getInstance().executeInit(autoMLProcessor, Collections.emptyMap()));

        initExtractionWriters(productionExecution);
        initExtractionWriterConfigurations(outputFolder);

        // The raw transformer gets no post processors, while the final one gets those read from
        // the configuration.
        rawResultTransformer = createRawResultTransformer();
        finalResultTransformer = createFinalResultTransformer();

        // The cast requires createFinalResultTransformer to return an ImageResultTransformer; an
        // override returning another type fails here with ClassCastException.
        LifecycleEventExecutor.getInstance().executeInit(
                ((ImageResultTransformer) finalResultTransformer).getDocumentPostProcessor(),
                Collections.emptyMap());
    }

    @Override
    public String process(DocumentDefinition documentDefinition) {
        Document document = parser.process(documentDefinition, parserConfigurationData);
        return process(document);
    }

    public String process(Document document) {
        // Processors run in list order on the same Document object, and anything they return is
        // ignored.
        processors.forEach(autoMLProcessor -> autoMLProcessor.process(document));

        return applyProcessorsAndSaveExtractedResults(document);
    }

    @OnDestroy
    public void destroy() {
        processors.forEach(autoMLProcessor -> LifecycleEventExecutor.getInstance().executeDestroy(autoMLProcessor));

        LifecycleEventExecutor.getInstance().executeDestroy(((ImageResultTransformer) finalResultTransformer).getDocumentPostProcessor());
    }

    protected void initExtractionWriters(boolean productionExecution) {
        resultWriter = new ImageModelResultWriter(productionExecution);
    }

    protected void initExtractionWriterConfigurations(Path outputFolder) {
        // Raw and final outputs use parallel layouts, raw/results with raw/meta-data/ImageResult
        // and final/results with final/meta-data/ImageResult, both paired with the same
        // outputFolder.
        rawWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("raw/results"))
                .metadataFolder(Paths.get("raw/meta-data").resolve("ImageResult"))
                .build();

        finalWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("final/results"))
                .metadataFolder(Paths.get("final/meta-data").resolve("ImageResult"))
                .build();
    }

    protected AutoMLTransformer<Document> createRawResultTransformer() {
        return new ImageResultTransformer(modelsFolder);
    }

    protected AutoMLTransformer<Document> createFinalResultTransformer() {
        return new ImageResultTransformer(postProcessors, modelsFolder);
    }

    private String applyProcessorsAndSaveExtractedResults(Document document) {
        // Raw results are written before the final transformer runs; only the final content is
        // returned to the caller.
        String rawResultsContent = rawResultTransformer.process(document);
        resultWriter.writeExtractionResults(document, rawResultsContent, rawWriterConfiguration);

        String finalResultsContent = finalResultTransformer.process(document);
        resultWriter.writeExtractionResults(document, finalResultsContent, finalWriterConfiguration);

        return finalResultsContent;
    }

    protected Map<String, Object> getExperimentConfiguration() {
        return ModelConfigurationUtils.loadExperimentConfiguration(getExperimentConfigurationPath());
    }

    /**
     * For a modelsFolder of /models this yields the string /models/config/parameters.json.
     */
    private String getExperimentConfigurationPath() {
        return modelsFolder
                .resolve("config")
                .resolve("parameters.json")
                .toFile()
                .toString();
    }

    protected List<AutoMLProcessor> prepareDocumentProcessors() {
        return Lists.newArrayList(getPythonCustomExecutionPipelineProcessor());
    }

    /**
     * Replaces ${workingDir} placeholders with the model folder: with modelsFolder /models,
     * "${workingDir}/bin" becomes "/models/bin"; text without placeholders comes back unchanged,
     * and a null path returns null.
     */
    protected String injectWorkingDirToPath(String path) {
        Map<String, String> parameters = ImmutableMap.of("workingDir", this.modelsFolder.toString());
        return new StrSubstitutor(parameters).replace(path);
    }

    protected AutoMLProcessor getPythonCustomExecutionPipelineProcessor() {
        return PythonImageProcessPipelineProcessor.builder()
                .modelDir(injectWorkingDirToPath(modelsFolder.toString()))
                .outputDir(injectWorkingDirToPath(outputFolder != null ? outputFolder.toString() : null))
                .modelName(customPipeline.name())
                .pkgResource(CustomPipelineUtils.getPipelinePackageResource(customPipeline))
                .depsResource(CustomPipelineUtils.getPipelineDependenciesResource(customPipeline))
                .build();
    }

    /**
     * Any failure is wrapped in SdkException: a missing "hyperModelClass", an unknown class, a
     * class without an accessible no-arg constructor, one that is not a Hypermodel, or an
     * exception from getFixedConfigurationData.
     */
    private ConfigurationData getFixedConfigurationData() {
        try {
            String hyperModelClass = (String) params.get("hyperModelClass");
            Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
            return hypermodel.getFixedConfigurationData(params);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }
}
