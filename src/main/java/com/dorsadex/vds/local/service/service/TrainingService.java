/*
 * Starts model trainings in the background and reports their state by training id. A request
 * becomes a LocalTrainingConfiguration: input from that training's training-set directory, output
 * to the shared models path, the request parameters, and field definitions parsed from the JSON in
 * the "fields" parameter. ModelRunner.run for the described model class is then submitted to
 * LocalTrainingExecutor under that id. State queries ask the same executor for the task's
 * TrainingState and return its name inside TrainingDetails.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@RestExecutionLocalProfile
@Service
public class TrainingService {

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String FIELDS_PARAM = "fields";

    @Autowired
    private ModelDescriptionService modelDescriptionService;
    @Autowired
    private PathConfiguration pathConfiguration;
    @Autowired
    private LocalTrainingExecutor localTrainingExecutor;

    public String startTraining(TrainingRequest request) {
        logger.info("Handle new training request {}", request);
        LocalTrainingConfiguration configuration = prepareConfiguration(request);
        // A JVM-wide system property, set before submission, so any code in the process reading
        // keepLoggingContext sees it too.
        System.setProperty("keepLoggingContext", Boolean.TRUE.toString());
        // Loaded on the request thread, so a missing class raises SdkException here before
        // anything is submitted.
        Class modelClass = modelDescriptionService.getModelClass();
        localTrainingExecutor.submitTrainingTask(configuration.getId(), () -> ModelRunner.run(modelClass, configuration));
        // The request id also becomes the configuration id used to submit the task, so callers
        // poll getTrainingState with it.
        return request.getId();
    }

    public TrainingDetails getTrainingState(String id) {
        TrainingDetails trainingDetails = new TrainingDetails().setId(id);
        // The executor decides the state; only the enum constant's name is returned to the caller.
        TrainingState state = localTrainingExecutor.verifyTrainingTask(id);
        logger.info("Training {} is in {} state", id, state);
        return trainingDetails.setTrainingStatus(new TrainingStatus().setState(state.name()));
    }

    private LocalTrainingConfiguration prepareConfiguration(TrainingRequest request) {
        LocalTrainingConfiguration configuration = buildConfiguration(request);
        // Set after building, so it replaces any trainingSetPrepared value the caller put in the
        // parameters.
        configuration.getParameters().put("trainingSetPrepared", Boolean.TRUE);
        return configuration;
    }

    private LocalTrainingConfiguration buildConfiguration(TrainingRequest request) {
        String trainingId = request.getId();
        Map parameters = request.getParameters();
        // readFields runs inside this builder chain, so missing or malformed fields abort the
        // request before any configuration is returned.
        return LocalTrainingConfiguration.builder()
                .id(trainingId)
                .inputDir(pathConfiguration.getTrainingSetDir(trainingId))
                .outputDir(pathConfiguration.getModelsPath())
                .parameters(parameters == null ? new HashMap<>() : parameters)
                .fields(readFields(request))
                .build();
    }

    private List<FieldInfo> readFields(TrainingRequest request) {
        Map parameters = request.getParameters();
        // Rejects null or empty parameters and a missing or null "fields" entry alike.
        if (parameters == null || parameters.isEmpty() || parameters.get(FIELDS_PARAM) == null) {
            throw new SdkException("Fields should be specified for training");
        }
        // Read through toString, so the value is expected to hold JSON text for a list of
        // FieldInfo objects.
        String fieldsJson = parameters.get(FIELDS_PARAM).toString();
        try {
            // The TypeToken carries the generic List<FieldInfo> type so Gson builds FieldInfo
            // elements; malformed JSON becomes SdkException quoting the raw text.
            return GsonUtils.GSON.fromJson(fieldsJson, new TypeToken<List<FieldInfo>>() {
            }.getType());
        } catch (JsonSyntaxException e) {
            logger.error("Fields cannot be read from {}", fieldsJson);
            throw new SdkException("Fields cannot be read from " + fieldsJson);
        }
    }

}
