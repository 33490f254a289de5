/*
 * Turns a training request into a local training configuration, submits a model run to the local
 * training executor, and reports task state by id. startTraining resolves the model class, builds
 * the configuration (input dir, output dir, parameters, fields), and submits ModelRunner.run under
 * the configuration's id, which is the request id. getTrainingState asks the executor for that
 * id's state. Request parameters may be null, and each helper checks for that itself.
 */
package com.dorsadex.vds.local.service.service;

import com.google.common.reflect.TypeToken;
import com.google.gson.JsonSyntaxException;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.spa.automl.model.request.TrainingRequest;
import com.dorsadex.spa.automl.model.response.TrainingDetails;
import com.dorsadex.spa.automl.model.response.TrainingStatus;
import com.dorsadex.vds.local.service.model.TrainingState;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.run.ModelRunner;
import com.dorsadex.vds.sdk.run.config.LocalTrainingConfiguration;
import com.dorsadex.vds.util.LocalTrainingExecutor;
import com.dorsadex.vds.util.PathConfiguration;
import com.dorsadex.vds.util.RestExecutionLocalProfile;

import java.lang.invoke.MethodHandles;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RestExecutionLocalProfile
@Service
public class TrainingService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * The first four keys are read from the request's parameter map, while TRAINING_SET_PREPARED
     * is written into the configuration's parameters.
     */
    private static final String FIELDS_PARAM = "fields";
    private static final String HYPER_MODEL_CLASS = "hyperModelClass";
    private static final String TRAIN_SET_DIR = "trainSetDir";
    private static final String WORKING_DIR = "workingDir";
    private static final String TRAINING_SET_PREPARED = "trainingSetPrepared";

    @Autowired
    private ModelDescriptionService modelDescriptionService;
    @Autowired
    private PathConfiguration pathConfiguration;
    @Autowired
    private LocalTrainingExecutor localTrainingExecutor;

    /**
     * The model class is resolved first, so an unknown class name throws SdkException before any
     * task is submitted. The returned request id is the key that getTrainingState expects.
     */
    public String startTraining(TrainingRequest request) {
        logger.info("Handle new training request {}", request);
        final Class<?> modelClass = resolveModelClass(request);
        LocalTrainingConfiguration configuration = buildConfiguration(request);
        // This sets a JVM-wide system property, visible to every thread, before the task runs.
        System.setProperty("keepLoggingContext", Boolean.TRUE.toString());
        localTrainingExecutor.submitTrainingTask(configuration.getId(), () -> ModelRunner.run(modelClass, configuration));
        return request.getId();
    }

    private Class<?> resolveModelClass(TrainingRequest request) {
        // The service's model class is used when parameters are null or hold no value under
        // hyperModelClass. A non-String value there fails the cast with ClassCastException.
        String modelClassName = request.getParameters() == null ? null : (String) request.getParameters().get(HYPER_MODEL_CLASS);
        if (modelClassName == null) {
            modelClassName = modelDescriptionService.getModelClassName();
        }

        try {
            return Class.forName(modelClassName);
        } catch (ClassNotFoundException e) {
            throw new SdkException("Model class not found for " + modelClassName);
        }
    }

    public TrainingDetails getTrainingState(String id) {
        TrainingDetails details = new TrainingDetails().setId(id);
        // Only the id and the state's enum constant name are filled in the returned details.
        TrainingState state = localTrainingExecutor.verifyTrainingTask(id);
        logger.info("Training {} is in {} state", id, state);
        return details.setTrainingStatus(new TrainingStatus().setState(state.name()));
    }

    private LocalTrainingConfiguration buildConfiguration(TrainingRequest request) {
        LocalTrainingConfiguration configuration = createConfiguration(request);
        // Without an explicit training set dir the set is taken as already prepared
        if (request.getParameters() == null || !request.getParameters().containsKey(TRAIN_SET_DIR)) {
            // A trainSetDir key that is present but blank leaves this flag unset, although
            // resolveInputDir still falls back to the per-id training set dir.
            configuration.getParameters().put(TRAINING_SET_PREPARED, Boolean.TRUE);
        }

        return configuration;
    }

    private LocalTrainingConfiguration createConfiguration(TrainingRequest request) {
        String trainingId = request.getId();
        // The raw Map type keeps the request's parameter map as is. A null map is replaced with a
        // new empty HashMap.
        Map parameters = request.getParameters() == null ? new HashMap<>() : request.getParameters();
        return LocalTrainingConfiguration.builder()
                .id(trainingId)
                .inputDir(resolveInputDir(request))
                .outputDir(resolveOutputDir(request))
                .parameters(parameters)
                .fields(parseFields(request))
                .build();
    }

    private Path resolveInputDir(TrainingRequest request) {
        Path inputDir;
        String trainSetDir = request.getParameters() == null ? null : (String) request.getParameters().get(TRAIN_SET_DIR);
        // Missing and blank values are treated alike. For example, trainSetDir "  " falls back to
        // the directory PathConfiguration gives for this request id.
        if (StringUtils.isNotBlank(trainSetDir)) {
            inputDir = Paths.get(trainSetDir);
        } else {
            inputDir = pathConfiguration.getTrainingSetDir(request.getId());
        }
        return inputDir;
    }

    private Path resolveOutputDir(TrainingRequest request) {
        Path outputDir;
        String outputDirPath = request.getParameters() == null ? null : (String) request.getParameters().get(WORKING_DIR);
        // Unlike the input dir, the fallback is the shared models path, which does not depend on
        // the request id.
        if (StringUtils.isNotBlank(outputDirPath)) {
            outputDir = Paths.get(outputDirPath);
        } else {
            outputDir = pathConfiguration.getModelsPath();
        }
        return outputDir;
    }

    private List<FieldInfo> parseFields(TrainingRequest request) {
        Map parameters = request.getParameters();
        // Null parameters, an empty map and a missing or null fields entry all give an empty
        // immutable list.
        if (parameters == null || parameters.isEmpty()) {
            return Collections.emptyList();
        }

        if (parameters.get(FIELDS_PARAM) == null) {
            return Collections.emptyList();
        }

        // toString accepts any stored object, but the text must be a JSON array of FieldInfo.
        // Malformed JSON becomes an SdkException that quotes the raw text.
        String fields = parameters.get(FIELDS_PARAM).toString();
        try {
            return GsonUtils.GSON.fromJson(fields, new TypeToken<List<FieldInfo>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            throw new SdkException("Fields cannot be read from " + fields);
        }

    }
}
