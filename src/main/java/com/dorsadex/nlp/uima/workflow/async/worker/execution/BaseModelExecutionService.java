/*
 * Runs one document through an extraction processor built for a trained model and returns the
 * processor's result string. executePipeline writes into the request's own parameter map, and that
 * same map then goes to processor creation and to execute. When a group sub-model is named, the
 * map also gains the sub-model's class and the work moves into that sub-model's "output"
 * directory. Subclasses supply the processor, and can build it with
 * initializeExtractionDocumentProcessor, which reads "hyperModelClass", picks an ensemble or
 * configured processor and runs its lifecycle init before use.
 */
package com.dorsadex.nlp.uima.workflow.async.worker.execution;

import com.dorsadex.nlp.uima.api.component.PipelineType;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.LogUtils;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleContext;
import com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.document.EnsembleClassificationExecutionDocumentProcessor;
import com.dorsadex.nlp.uima.workflow.ensemble.util.EnsembleUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.util.GroupingModelUtil;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseModelExecutionService {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    protected abstract ExtractionDocumentProcessor getExtractionDocumentProcessor(String modelDir,
                                                                                  Map<String, Object> parameters);

    /**
     * The request's parameter map must be mutable, because pipelineType and possibly
     * hyperModelClass are written into it. Example: trainedModelDir "/m" with groupSubModelId "a"
     * gives the processor directory "/m/a/output".
     */
    public String executePipeline(ExecutionRequest executionRequest, String trainedModelDir) {
        Map<String, Object> parameters = executionRequest.getParameters();
        parameters.put("pipelineType", PipelineType.EXECUTION.toString());

        String groupSubModelId = (String) parameters.get("groupSubModelId");

        String modelDir = trainedModelDir;

        // With no sub-model id, the trained model directory is used as given, and hyperModelClass
        // is whatever the request already carries.
        if (groupSubModelId != null) {
            // The check runs before the id reaches getSubModelClass or the resolve below, so
            // neither of them sees an id that escapes the model directory.
            requireSubModelInsideModelDir(trainedModelDir, groupSubModelId);
            Class<? extends Hypermodel> cls = GroupingModelUtil.getSubModelClass(parameters, modelDir, groupSubModelId);
            parameters.put("hyperModelClass", cls.getName());
            modelDir = Paths.get(trainedModelDir).resolve(groupSubModelId).resolve("output").toString();
        }

        ExtractionDocumentProcessor processor = getExtractionDocumentProcessor(modelDir, parameters);
        return execute(processor, executionRequest);
    }

    /**
     * Both paths are normalized first, so ".." segments collapse before comparing. Examples with
     * base "/m": "../x" becomes "/x" and throws; "." equals the base and throws; "a/b" becomes
     * "/m/a/b" and passes. startsWith compares whole name elements, so "/mx" is not inside "/m".
     */
    private static void requireSubModelInsideModelDir(String trainedModelDir, String groupSubModelId) {
        Path baseDir = Paths.get(trainedModelDir).normalize();
        Path subModelDir = baseDir.resolve(groupSubModelId).normalize();
        if (subModelDir.equals(baseDir) || !subModelDir.startsWith(baseDir)) {
            throw new IllegalArgumentException(
                    String.format("Sub model id %s does not denote a directory inside the model directory", groupSubModelId));
        }
    }

    /**
     * The model class name comes from the "hyperModelClass" parameter, and the processor works in
     * the "model" subdirectory of the given directory. Any failure is wrapped in an SdkException
     * that names the class, including a missing name, an unknown class or a class that is not a
     * Hypermodel.
     */
    protected ExtractionDocumentProcessor initializeExtractionDocumentProcessor(final Map<String, Object> parameters,
                                                                                final Path trainedModelDir) {
        String hyperModelClass = (String) parameters.get("hyperModelClass");
        Path workingDir = trainedModelDir.resolve("model");

        try {
            // The class is loaded without initialization, so its static initializers do not run
            // before the Hypermodel check below.
            Class<?> modelClass = Class.forName(hyperModelClass, false,
                    BaseModelExecutionService.class.getClassLoader());
            if (!Hypermodel.class.isAssignableFrom(modelClass)) {
                throw new IllegalArgumentException(
                        String.format("Class %s is not a %s", hyperModelClass, Hypermodel.class.getName()));
            }
            // The model class needs an accessible no-argument constructor.
            Hypermodel model = modelClass.asSubclass(Hypermodel.class).newInstance();
            // An ensemble's sub-model or primary model gets the ensemble processor, initialized as
            // the others.
            ExtractionDocumentProcessor ensembleProcessor =
                    EnsembleUtils.getExtractionDocumentProcessor(model, workingDir.toString(), parameters);
            // A null result means EnsembleUtils supplied no processor for this model, so the
            // model's own configured processor is built instead.
            if (ensembleProcessor != null) {
                LifecycleEventExecutor.getInstance().executeInit(ensembleProcessor, new HashMap<String, Object>());
                return ensembleProcessor;
            }
            return createAndInitDocumentProcessor(model, workingDir, parameters);

        } catch (Exception ex) {
            String msg = String.format("ExtractionDocumentProcessor cannot be instantiated for modelClass %s", hyperModelClass);
            throw new SdkException(msg, ex);
        }
    }

    /**
     * The primary-model flag holds only when ensembleSubModelsResults is non-blank. When both
     * kinds of results are present, ensemble results win over hybrid ones. Any failure becomes an
     * SdkException whose message includes the request's string form.
     */
    private String execute(ExtractionDocumentProcessor processor, ExecutionRequest executionRequest) {
        Map<String, Object> parameters = executionRequest.getParameters();
        String document = executionRequest.getDocument();

        long start = System.currentTimeMillis();
        // Only an abbreviated form of the document goes into the debug logs.
        String docDigest = LogUtils.abbreviate(document);
        boolean isEnsemblePrimaryModel = StringUtils.isNotBlank(
                (String) parameters.get("ensembleSubModelsResults"));

        logger.debug("Start extract '{}'", docDigest);
        try {
            DocumentDefinition.Builder documentDefinitionBuilder = new DocumentDefinition.Builder()
                    .documentContent(document);

            if (isEnsemblePrimaryModel) {
                // The JSON string is parsed into a map and handed to the builder as the sub model
                // results.
                Map<String, String> subModelsResults = GsonUtils.GSON.fromJson(
                        (String) parameters.get("ensembleSubModelsResults"),
                        Map.class);
                documentDefinitionBuilder.subModelResults(subModelsResults);
            } else if (parameters.get("hybridSubModelsResults") != null) {
                // A hybrid model's sub model results go along with the document as they were sent;
                // a value that is not a String throws ClassCastException.
                documentDefinitionBuilder.subModelResults(Collections.singletonMap("hybridSubModelsResults",
                        (String) parameters.get("hybridSubModelsResults")));
            }

            DocumentDefinition documentDefinition = documentDefinitionBuilder.build();
            // The ensemble processor takes the sub model results through an EnsembleContext.
            String result = processor instanceof EnsembleClassificationExecutionDocumentProcessor
                    ? ((EnsembleClassificationExecutionDocumentProcessor) processor).process(document,
                            documentDefinition.getDocumentId(), EnsembleContext.builder()
                                    .isExecution(true)
                                    .isPrimaryModel(isEnsemblePrimaryModel)
                                    .subModelsResults((String) parameters.get("ensembleSubModelsResults"))
                                    .build())
                    : processor.process(documentDefinition);
            logger.debug("Finish extract ({} ms) '{}' ", (System.currentTimeMillis() - start), docDigest);
            return result;
        } catch (Exception ex) {
            String msg = String.format("Document cannot be analysed for request %s", executionRequest);
            throw new SdkException(msg, ex);
        }
    }

    /**
     * The processor class comes from the model's fixed configuration for these parameters and must
     * have a public (Path, Map) constructor; otherwise getConstructor throws
     * NoSuchMethodException. Reflection failures propagate to the caller, and
     * initializeExtractionDocumentProcessor wraps them in SdkException.
     */
    public static ExtractionDocumentProcessor createAndInitDocumentProcessor(
            Hypermodel model,
            Path workingDir,
            Map<String, Object> parameters
    ) throws IllegalAccessException, InstantiationException, InvocationTargetException, NoSuchMethodException {
        Class<? extends ExtractionDocumentProcessor> extractionProcessorClass = model
                .getFixedConfigurationData(parameters)
                .getExtractionProcessor();
        Constructor<? extends ExtractionDocumentProcessor> constructor =
                extractionProcessorClass.getConstructor(Path.class, Map.class);

        ExtractionDocumentProcessor processor = constructor.newInstance(workingDir, parameters);
        LifecycleEventExecutor.getInstance().executeInit(processor, new HashMap<String, Object>());
        return processor;
    }

}
