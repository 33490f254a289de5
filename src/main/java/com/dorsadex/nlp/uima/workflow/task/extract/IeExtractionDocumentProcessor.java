/*
 * Runs information extraction on one document at a time and writes raw and final results under an
 * output folder. init() must run before process(). It reads the field definitions from fields.json
 * in the models folder and creates the hypermodel class named in params to get the configuration.
 * From these it builds the parser, result transformer, result builder and composite processor,
 * then fires init lifecycle events on them. process() sends a document through the composite
 * processor, writes the transformer's raw output, adds the field infos to the document and writes
 * the builder's final output. destroy() fires the matching destroy events.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.document.AutoMLIeDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.extract.result.builder.ie.IeDocumentResultBuilder;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ExtractionWriterConfiguration;
import com.dorsadex.nlp.uima.workflow.task.extract.result.writer.ie.IeExtractionResultWriter;
import com.dorsadex.nlp.uima.workflow.util.ParameterConvertionUtils;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.explanation.printer.IeExplanationPrinter;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.AutoMLDocumentProcessor;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.processing.Processor;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;

public class IeExtractionDocumentProcessor implements ExtractionDocumentProcessor {

    /**
     * Resolved against modelsFolder and read again on every call to getEscapedFieldJson().
     */
    private static final String FIELDS_JSON = "fields.json";

    protected Path modelsFolder;
    protected Map<String, Object> params;
    protected List<FieldInfo> fields;

    protected AutoMLDocumentParser parser;
    protected DocumentGeneratorResultTransformer resultTransformer;
    protected List<Processor> postProcessors;
    protected AutoMLDocumentProcessor compositeProcessor;
    protected IeDocumentResultBuilder resultBuilder;
    protected ConfigurationData configurationData;
    /**
     * True when params holds a non-blank "ensembleSubModelsIds"; in that case the default
     * composite processor never extracts per page.
     */
    protected Boolean isEnsemblePrimaryModel;

    private ExtractionResultWriter resultWriter;
    private ExtractionWriterConfiguration rawWriterConfiguration;
    private ExtractionWriterConfiguration finalWriterConfiguration;
    /**
     * Set in init(); when true, explanation files are never written even if explanations are
     * enabled.
     */
    private boolean productionExecution;
    private Path outputFolder;

    public IeExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params) {
        this.modelsFolder = modelsFolder;
        this.params = params;
        // The value must be a String or absent; any other type fails the cast here.
        this.isEnsemblePrimaryModel = StringUtils.isNotBlank((String) params.get("ensembleSubModelsIds"));
    }

    /**
     * init() keeps a processor passed here instead of building the default one.
     */
    public IeExtractionDocumentProcessor(Path modelsFolder, Map<String, Object> params,
                                         AutoMLDocumentProcessor compositeProcessor) {
        this(modelsFolder, params);
        this.compositeProcessor = compositeProcessor;
    }

    @OnInit
    public void init() throws Exception {
        // Runs first so the params handed to the hypermodel below already carry the fields JSON; a
        // "fields" entry supplied by the caller is kept as is.
        applyFieldsToParams();
        configurationData = getFixedConfigurationData();
        // Accepts either an ExecutionProfile or its name, because the value goes through
        // toString() before valueOf(); an unknown name throws IllegalArgumentException; a missing
        // key counts as production.
        productionExecution = ExecutionProfile.PRODUCTION.equals(
                ExecutionProfile.valueOf(params.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION)
                        .toString()));

        parser = configurationData.getAutoMlParser();
        postProcessors = configurationData.getPostProcessors();
        // Must be set before the composite processor and parser configuration below, since both
        // take this list.
        fields = initFields();

        compositeProcessor = compositeProcessor != null ? compositeProcessor : getDefaultCompositeProcessor(configurationData);

        DocumentParserConfigurationData parserConfiguration = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields)
                .build();

        // Only the string "true", ignoring case, marks this model as part of an ensemble and not
        // final; a missing value leaves it final.
        boolean isFinalModel = true;
        if (Boolean.parseBoolean((String) params.get("partOfEnsemble"))) {
            isFinalModel = false;
        }

        resultTransformer = new DocumentGeneratorResultTransformer(parser, parserConfiguration, isFinalModel);
        resultBuilder = new IeDocumentResultBuilder(resultTransformer, postProcessors, modelsFolder);

        // Both lifecycle targets get an empty map; destroy() later fires destroy events on the
        // same two objects.
        LifecycleEventExecutor.getInstance().executeInit(compositeProcessor, Collections.emptyMap());
        LifecycleEventExecutor.getInstance().executeInit(resultBuilder.getDocumentPostProcessor(),
                Collections.emptyMap());

        // Must be a Path object in params; a String here fails the cast.
        outputFolder = (Path) params.get("outputFolder");
        initExtractionWriters(productionExecution, outputFolder);
    }

    @Override
    public String process(DocumentDefinition documentDefinition) {
        // Depends on init() having set compositeProcessor and the writers.
        Document resultDocument = compositeProcessor.process(documentDefinition);
        return applyProcessorsAndSaveExtractedResults(resultDocument);
    }

    @OnDestroy
    public void destroy() {
        LifecycleEventExecutor.getInstance().executeDestroy(compositeProcessor);
        LifecycleEventExecutor.getInstance().executeDestroy(resultBuilder.getDocumentPostProcessor());
    }

    /**
     * Thread count defaults to 3; featureImportanceCount stays null when the param is absent or
     * not convertible.
     */
    protected AutoMLDocumentProcessor getDefaultCompositeProcessor(ConfigurationData configurationData) {
        boolean perPageExtraction = !isEnsemblePrimaryModel
                && ParameterConvertionUtils.getAsBoolean(params.get("perPageExtraction"), false);
        boolean enableFeatureImportance = ParameterConvertionUtils.getAsBoolean(
                params.get("enableFeatureImportanceExplanation"), false);
        Integer featureImportanceCount = ParameterConvertionUtils.getAsInteger(
                params.get("featureImportanceCount")).orElse(null);

        int numOfThreads = ParameterConvertionUtils.getAsInteger(params.get("numOfThreads")).orElse(3);

        return new IeCompositeProcessor.Builder()
                .modelsFolder(modelsFolder)
                .fields(fields)
                .configurationData(configurationData)
                .perPageExtraction(perPageExtraction)
                .enableFeatureImportance(enableFeatureImportance)
                .featureImportanceCount(featureImportanceCount)
                .numOfThreads(numOfThreads)
                .build();
    }

    /**
     * Both configurations share outputFolder and differ only in the raw/ or final/ prefix, so one
     * run yields raw/results, raw/meta-data/ExtractionTagAnnotation, final/results and
     * final/meta-data/ExtractionTagAnnotation.
     */
    private void initExtractionWriters(boolean productionExecution, Path outputFolder) {
        resultWriter = new IeExtractionResultWriter(productionExecution);
        rawWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("raw/results"))
                .metadataFolder(Paths.get("raw/meta-data").resolve("ExtractionTagAnnotation"))
                .build();
        finalWriterConfiguration = new ExtractionWriterConfiguration.Builder()
                .outputFolder(outputFolder)
                .resultFolder(Paths.get("final/results"))
                .metadataFolder(Paths.get("final/meta-data").resolve("ExtractionTagAnnotation"))
                .build();
    }

    /**
     * "hyperModelClass" must name a Hypermodel with a no-argument constructor; any reflection
     * failure propagates out of init().
     */
    private ConfigurationData getFixedConfigurationData() throws Exception {
        String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
        return hypermodel.getFixedConfigurationData(params);
    }

    /**
     * The parsed list goes through FieldInfoUtils.getAllChildren, and that result is what the
     * parser configuration, composite processor and explanation loop use.
     */
    private List<FieldInfo> initFields() {
        String escapedFieldJson = getEscapedFieldJson();
        return FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(escapedFieldJson));
    }

    /**
     * The order matters: raw results come from the transformer before the field infos are added,
     * and the final builder sees the document after they are added. The document must be an
     * AutoMLIeDocument or the cast fails.
     */
    private String applyProcessorsAndSaveExtractedResults(Document document) {
        String rawResultsContent = resultTransformer.process(document);
        resultWriter.writeExtractionResults(document, rawResultsContent, rawWriterConfiguration);

        List<FieldInfo> ieFieldList = FieldInfoJsonUtils.fromJson(getEscapedFieldJson());
        ((AutoMLIeDocument) document).getFieldsInfo().addAll(ieFieldList);
        String finalResultsContent = resultBuilder.process(document);
        resultWriter.writeExtractionResults(document, finalResultsContent, finalWriterConfiguration);

        // Explanations are written only when this flag is on and the run is not production.
        if (ParameterConvertionUtils.getAsBoolean(params.get("enableFeatureImportanceExplanation"), false)) {
            writeExplanationResults(document);
        }

        return finalResultsContent;
    }

    private void writeExplanationResults(Document document) {
        if (!productionExecution) {
            IeExplanationPrinter explanationPrinter = new IeExplanationPrinter();
            // One LIME and one liblinear explanation per field, each keyed by the field code under
            // outputFolder.
            fields.forEach(field -> {
                explanationPrinter.writeLimeExplanationResults(document, outputFolder, field.getCode());
                explanationPrinter.writeLiblinearExplanationResults(document, outputFolder, field.getCode());
            });
        }
    }

    private void applyFieldsToParams() {
        params.putIfAbsent("fields", getEscapedFieldJson());
    }

    /**
     * Strips one leading and one trailing double quote and then undoes Java escapes, so a file
     * holding "[{\"code\":\"a\"}]" becomes [{"code":"a"}]. An IOException becomes an SdkException
     * without its cause.
     */
    private String getEscapedFieldJson() {
        try {
            String fieldsString = FileUtils.readFileToString(
                    modelsFolder.resolve(FIELDS_JSON).toFile(), StandardCharsets.UTF_8);
            return StringEscapeUtils.unescapeJava(fieldsString.replaceAll("^\"|\"$", ""));
        } catch (IOException e) {
            throw new SdkException("Error while collecting models fields.");
        }
    }
}
