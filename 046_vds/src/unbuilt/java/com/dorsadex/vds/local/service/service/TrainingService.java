/*
 * Starts local model training in the background and reports its state. startTraining validates the
 * request id and builds a LocalTrainingConfiguration from PathConfiguration paths, the request
 * parameters and the field list parsed from the 'fields' parameter. It then submits a
 * ModelRunner.run task to LocalTrainingExecutor under that id. getTrainingState asks the same
 * executor about an id. Validation and parsing failures throw SdkException before anything is
 * submitted.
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
import java.lang.reflect.Type;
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

    /**
     * Only lowercase letters, digits, dot, underscore and hyphen, at least one character;
     * String.matches applies it to the whole id.
     */
    private static final String TRAINING_ID_PATTERN = "[a-z0-9._-]+";

    @Autowired
    private ModelDescriptionService modelDescriptionService;

    @Autowired
    private PathConfiguration pathConfiguration;

    @Autowired
    private LocalTrainingExecutor localTrainingExecutor;

    public String startTraining(TrainingRequest request) {
        // prepare
        LocalTrainingConfiguration config = prepareConfiguration(request);

        // Resolved before submission, so an unknown model class fails the request rather than the
        // background task.
        Class modelClass = modelDescriptionService.getModelClass();

        // launch model builder
        localTrainingExecutor.submitTrainingTask(config.getId(), () -> ModelRunner.run(modelClass, config));

        // This equals config.getId(), because validation returns the id unchanged.
        return request.getId();
    }

    public TrainingDetails getTrainingState(String trainingId) {
        TrainingDetails response = new TrainingDetails()
                .setId(trainingId);

        // The executor keys tasks by training id, and the enum name, such as IN_PROGRESS, becomes
        // the status string.
        final TrainingState state = localTrainingExecutor.verifyTrainingTask(trainingId);

        return response
                .setTrainingStatus(new TrainingStatus()
                        .setState(state.name()));
    }


    private LocalTrainingConfiguration prepareConfiguration(TrainingRequest request) {
        LocalTrainingConfiguration config = buildConfiguration(request);
        // Added to the configuration's parameter map after building; with no request parameters,
        // that map is the fresh HashMap from buildConfiguration.
        config.getParameters().put("trainingSetPrepared", Boolean.TRUE);
        return config;
    }

    private LocalTrainingConfiguration buildConfiguration(TrainingRequest request) {
        // The id is validated first, so a bad id is rejected before any fields are parsed.
        String id = validateTrainingId(request.getId());
        Map<String, Object> params = request.getParameters();
        return LocalTrainingConfiguration.builder()
                .id(id)
                .inputDir(pathConfiguration.getTrainingSetDir(id))
                .outputDir(pathConfiguration.getModelsPath())
                .parameters(params == null ? new HashMap<>() : params)
                .fields(parseFields(request))
                .build();
    }

    private static String validateTrainingId(String id) {
        // '.' and '..' match the pattern but are rejected explicitly, because the id also selects
        // the training-set directory.
        if (id == null || !id.matches(TRAINING_ID_PATTERN) || ".".equals(id) || "..".equals(id)) {
            logger.error("Training id is not valid: {}", id);
            throw new SdkException("Training id is not valid: " + id);
        }
        return id;
    }

    private List<FieldInfo> parseFields(TrainingRequest request) {
        Map<String, Object> parameters = request.getParameters();

        // The 'fields' entry is required: a null or empty map, or a null entry, falls through to
        // the exception at the end.
        if (parameters != null && !parameters.isEmpty() && parameters.get(FIELDS_PARAM) != null) {
            // The value's toString() is what gets parsed, so it must render as a JSON array of
            // FieldInfo objects.
            String fieldsJson = parameters.get(FIELDS_PARAM).toString();
            try {
                Type type = new TypeToken<List<FieldInfo>>() {
                }.getType();
                return GsonUtils.GSON.fromJson(fieldsJson, type);
            } catch (JsonSyntaxException e) {
                logger.error("Fields cannot be read from {}", fieldsJson);
                throw new SdkException("Fields cannot be read from " + fieldsJson);
            }
        }

        throw new SdkException("Fields should be specified for training");
    }
}
