/*
 * Runs one classification model over documents. init builds the model's fixed configuration from a
 * hypermodel class named in the parameters and loads the experiment configuration from the models
 * folder. From these it creates an annotator processor and a feature-extraction processor, then a
 * raw-result transformer and a final-result builder. Each document is parsed, passed through the
 * processors in list order, and its classification is written twice under the output folder: once
 * as raw results from the transformer and once as final results from the builder, whose text is
 * returned. init must run before any process call and destroy after the last one, because both use
 * the objects init creates.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.binary.singlemulti.pipeline;

import com.google.common.collect.ImmutableMap;
import com.dorsadex.automl.fe.annotator.ExecutionClassificationFeatureExtractionProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.extract.ClassificationResultTransformer;
import com.dorsadex.nlp.uima.workflow.task.extract.result.builder.DocumentResultBuilder;
import com.dorsadex.nlp.uima.workflow.task.extract.result.builder.classification.ClassificationDocumentResultBuilder;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionWriterConfiguration;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.classification.ClassificationExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.annotator.AutoMLTransformer;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.explanation.printer.ClassificationExplanationPrinter;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.ClassificationDocument;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Only the models folder and parameter map come from the constructor; every other field is filled
 * in by init.
 */
public class ClassificationExtractionDocumentProcessor implements ExtractionDocumentProcessor {
    protected Path modelsFolder;
    /**
     * Run parameters read by init and later calls (ensemble flag, execution profile,
     * feature-importance switches, output folder, random seed, hypermodel class); the whole map is
     * also passed to the hypermodel.
     */
    protected final Map<String, Object> params;
    private List<Processor> postProcessors;
    private AutoMLDocumentParser parser;
    private DocumentParserConfigurationData parserConfigurationData;
    /**
     * Overwritten by init; it is passed to each result writer, and when false it turns on
     * explanation output in writeExplanationResults.
     */
    private boolean productionExecution = true;
    protected Path outputFolder;
    protected boolean isSubModel;
    private AutoMLTransformer<ClassificationDocument> resultTransformer;
    /**
     * Holds the annotator processor first and the feature-extraction processor second, and process
     * runs them in that order.
     */
    private List<AutoMLProcessor> processors;
    private boolean enableFeatureImportance;
    private Integer featureImportanceCount;
    private DocumentResultBuilder<ClassificationDocument> resultBuilder;

    public ClassificationExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        this.modelsFolder = modelsFolder;
        this.params = params;
    }

    @OnInit
    public void init() {
        ConfigurationData configurationData = getFixedConfigurationData();

        // A missing key counts as false, so the model is treated as standalone unless the
        // parameter says otherwise.
        isSubModel = ParameterConvertionUtils.getAsBoolean(params.get("partOfEnsemble"), false);
        postProcessors = configurationData.getPostProcessors();
        // The profile may be the enum or its name, since toString then valueOf accepts both; an
        // absent key means production, and a name matching no constant makes valueOf throw
        // IllegalArgumentException.
        productionExecution = ExecutionProfile.PRODUCTION.equals(ExecutionProfile.valueOf(params.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION).toString()));
        enableFeatureImportance = ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false);
        // When the count is absent the field stays null and is handed on as null to the
        // feature-extraction builder.
        featureImportanceCount = ParameterConvertionUtils.getAsInteger(params.get("featureImportanceCount")).orElse(null);
        parser = configurationData.getAutoMlParser();
        parserConfigurationData = new DocumentParserConfigurationData.Builder().build();
        outputFolder = (Path) params.get("outputFolder");

        // Must come after the feature-importance fields above are set, because
        // getFeatureExtractionProcessor reads them while building.
        processors = prepareDocumentProcessors();
        processors.forEach((autoMLProcessor -> LifecycleEventExecutor.getInstance().executeInit(autoMLProcessor, Collections.emptyMap())));

        // Must follow the isSubModel assignment, which getAutoMLTransformer reads.
        resultTransformer = getAutoMLTransformer();

        resultBuilder = new ClassificationDocumentResultBuilder(resultTransformer, postProcessors, modelsFolder);
        // Only the builder's post-processor gets an init event here; destroy sends it the matching
        // destroy event.
        LifecycleEventExecutor.getInstance().executeInit(resultBuilder.getDocumentPostProcessor(), Collections.emptyMap());
    }

    @Override
    public String process(DocumentDefinition documentElement) {
        // Parses with the default parser settings built in init, then runs the shared pipeline in
        // process(Document).
        Document document = parser.process(documentElement, parserConfigurationData);

        return process(document);
    }

    /**
     * Wraps bare content and an id in a definition and parses it the same way as
     * process(DocumentDefinition); the result is not run through the processors.
     */
    protected Document parseDocument(String content, String documentId) {
        return parser.process(new DocumentDefinition.Builder().documentContent(content).documentId(documentId).build(),
                parserConfigurationData);
    }

    @OnDestroy
    public void destroy() {
        // Processors get their destroy events in the same list order as their init events.
        processors.forEach((autoMLProcessor -> LifecycleEventExecutor.getInstance().executeDestroy(autoMLProcessor)));

        LifecycleEventExecutor.getInstance().executeDestroy(resultBuilder.getDocumentPostProcessor());
    }

    /**
     * Integer settings that are absent become null. The random seed is read from the run
     * parameters, not from the experiment configuration.
     */
    protected AutoMLProcessor getFeatureExtractionProcessor(Map<String, Object> experimentConfiguration) {
        Integer featureExtractorTimeLimit = ParameterConvertionUtils.getAsInteger((experimentConfiguration.get("featureExtractorTimeLimit"))).orElse(null);
        Integer numberOfFeatureExtractorTimeoutsToBan = ParameterConvertionUtils.getAsInteger(experimentConfiguration.get("numberOfFeatureExtractorTimeoutsToBan")).orElse(null);
        // Configured paths may contain ${workingDir}, which is replaced with the models folder.
        String languageModelFolder = injectWorkingDirToPath((String) experimentConfiguration.get("languageModelFolder"));
        String classifierJarPath = injectWorkingDirToPath((String) experimentConfiguration.get("classifierJarPath"));
        boolean needToNormalizeScore = ParameterConvertionUtils.getAsBoolean(experimentConfiguration.get("normalizeScore"), false);
        List<FeatureExtractor<?>> featureExtractors = ParameterSpaceUtil.wrapAsList(experimentConfiguration.get("FE"));
        Long seed = ParameterConvertionUtils.getAsLong(params.get("randomSeed")).orElse(null);

        // Timeouts do not interrupt extraction; the time limit and ban count are passed on as
        // given, null included.
        return new ExecutionClassificationFeatureExtractionProcessor.Builder()
                .interruptOnTimeout(false)
                .needToNormalizeScore(needToNormalizeScore)
                .seed(seed)
                .classifierJarPath(classifierJarPath)
                .featureExtractors(featureExtractors)
                .languageModelFolder(languageModelFolder)
                .feTimeLimit(featureExtractorTimeLimit)
                .numOfTimeoutsToBan(numberOfFeatureExtractorTimeoutsToBan)
                .enableFeatureImportance(enableFeatureImportance)
                .featureImportanceCount(featureImportanceCount)
                .build();
    }

    /**
     * Uses StrSubstitutor's ${...} syntax. For example, with models folder /m, "${workingDir}/lm"
     * becomes "/m/lm". Other ${...} names have no value in the map and are left as written.
     */
    protected String injectWorkingDirToPath(String path) {
        Map<String, String> parameters = ImmutableMap.of("workingDir", modelsFolder.toString());
        return new StrSubstitutor(parameters).replace(path);
    }

    /**
     * The default transformer is configured only with the ensemble flag.
     */
    protected AutoMLTransformer<ClassificationDocument> getAutoMLTransformer() {
        return new ClassificationResultTransformer.Builder()
                .isSubModel(isSubModel)
                .build();
    }

    /**
     * Both processors come from a single load of the experiment configuration.
     */
    protected List<AutoMLProcessor> prepareDocumentProcessors() {
        List<AutoMLProcessor> documentProcessors = new ArrayList<>();
        Map<String, Object> experimentConfiguration = getExperimentConfiguration();
        documentProcessors.add(getSdkAnnotatorProcessor(experimentConfiguration));
        documentProcessors.add(getFeatureExtractionProcessor(experimentConfiguration));

        return documentProcessors;
    }

    protected String process(Document document) {
        // Processors update the document in place, and the results below are read back from the
        // same object.
        processors.forEach((autoMLProcessor) -> autoMLProcessor.process(document));

        return applyProcessorsAndSaveExtractedResults(document);
    }

    private String applyProcessorsAndSaveExtractedResults(Document document) {
        // A new writer is made for each document.
        ExtractionResultWriter resultWriter = new ClassificationExtractionResultWriter(productionExecution);

        // The cast requires the parsed document to be a ClassificationDocument; any other type
        // throws ClassCastException.
        String rawResultsContent = resultTransformer.process((ClassificationDocument) document);
        // Raw output uses the relative folders raw/results and raw/meta-data/ClassifiedDocument,
        // given to the writer together with the output folder.
        ExtractionWriterConfiguration rawWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("raw/results"))
                .metadataFolder(Paths.get("raw/meta-data").resolve("ClassifiedDocument"))
                .build();
        resultWriter.writeExtractionResults(document, rawResultsContent, rawWriterConfiguration);

        // The final write mirrors the raw one, but its content comes from the builder made in init
        // and goes under the final folders.
        String finalResultsContent = resultBuilder.process((ClassificationDocument) document);
        ExtractionWriterConfiguration finalWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("final/results"))
                .metadataFolder(Paths.get("final/meta-data").resolve("ClassifiedDocument"))
                .build();
        resultWriter.writeExtractionResults(document, finalResultsContent, finalWriterConfiguration);

        // This reads the parameter again instead of the enableFeatureImportance field.
        // Explanations are written only when it is on and the run is not production.
        if (ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false)) {
            writeExplanationResults(document);
        }

        // Only the final results text is returned; the raw text is only written out.
        return finalResultsContent;
    }

    protected Map<String, Object> getExperimentConfiguration() {
        return ModelConfigurationUtils.loadExperimentConfiguration(getFeModelConfigurationPath());
    }

    /**
     * For models folder /m this yields "/m/config/parameters.json".
     */
    private String getFeModelConfigurationPath() {
        return modelsFolder.resolve("config").resolve("parameters.json").toFile().toString();
    }

    /**
     * Missing timeout and ban-count settings become null, and ${workingDir} in resourcesDir is
     * replaced with the models folder.
     */
    protected AutoMLProcessor getSdkAnnotatorProcessor(Map<String, Object> experimentConfiguration) {
        return new SdkAnnotatorProcessor.Builder()
                .interruptOnTimeout(false)
                .annotators(ParameterSpaceUtil.wrapAsList(experimentConfiguration.get("annotators")))
                .resourcesDir(injectWorkingDirToPath((String) experimentConfiguration.get("resourcesDir")))
                .timeout(ParameterConvertionUtils.getAsInteger(experimentConfiguration.get("annotatorTimeLimit")).orElse(null))
                .numOfTimeoutsToBan(ParameterConvertionUtils.getAsInteger(experimentConfiguration.get("numberOfAnnotatorTimeoutsToBan")).orElse(null))
                .build();
    }

    /**
     * Loads the hypermodel class by name and builds it with its no-argument constructor. Any
     * failure is rethrown as SdkException, including a null or unknown class name, a class that is
     * not a Hypermodel, or an error in getFixedConfigurationData.
     */
    private ConfigurationData getFixedConfigurationData() {
        try {
            String hyperModelClass = (String) params.get("hyperModelClass");
            Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
            return hypermodel.getFixedConfigurationData(params);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void writeExplanationResults(Document document) {
        // In production runs nothing is written; otherwise both LIME and liblinear explanations go
        // under the output folder.
        if (!productionExecution) {
            ClassificationExplanationPrinter explanationPrinter = new ClassificationExplanationPrinter();
            explanationPrinter.writeLimeExplanationResults(document, outputFolder);
            explanationPrinter.writeLiblinearExplanationResults(document, outputFolder);
        }
    }

}
