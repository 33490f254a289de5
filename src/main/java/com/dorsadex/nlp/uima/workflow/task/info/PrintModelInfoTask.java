/*
 * Writes model description files into the output folder. The hypermodel's toString goes to
 * model-info.txt, and a ModelInfo with experiment group id, code and version goes to
 * model-info.json as pretty JSON. For an ensemble hypermodel with an ensemble parameter, the
 * ensemble JSON is converted to YAML in ensemble.yml. Each step makes its own hypermodel instance
 * from the hyperModelClass parameter. Failures are wrapped in SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.automl.dto.EnsembleModel;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.model.ModelInfo;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

public class PrintModelInfoTask extends BaseTask {

    public static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    public static final String HYPER_MODEL_INFO_FILE = "model-info.txt";
    public static final String HYPER_MODEL_INFO_JSON_FILE = "model-info.json";
    public static final String ENSEMBLE_DESCRIPTION_FILE = "ensemble.yml";
    public static final String ENSEMBLE_PARAMETER_NAME = "ensemble";

    @Parameter(PARAM_OUTPUT_FOLDER)
    private String outputFolder;

    @Override
    public void execute() {
        // Runs first because it creates the output folder that printEnsembleInfo writes into.
        printModelInfo();

        printEnsembleInfo();
    }

    private void printModelInfo() {
        try {
            Path outputPath = Paths.get(outputFolder);

            if (!outputPath.toFile().exists()) {
                Files.createDirectories(outputPath);
            }

            // A fresh instance made by reflection from the hyperModelClass parameter.
            Hypermodel hypermodel = getHypermodel();

            Files.write(Paths.get(outputFolder, HYPER_MODEL_INFO_FILE),
                    hypermodel.toString().getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);

            // The experimentGroupId parameter is cast to String; if it is absent the ModelInfo
            // receives null for it.
            ModelInfo modelInfo = new ModelInfo(
                    (String) getParameters().get("experimentGroupId"),
                    hypermodel.getCode(),
                    hypermodel.getVersion());

            Files.write(Paths.get(outputFolder, HYPER_MODEL_INFO_JSON_FILE),
                    GsonUtils.PRETTY_GSON.toJson(modelInfo).getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void printEnsembleInfo() {
        try {
            Hypermodel hypermodel = getHypermodel();
            // A non-ensemble hypermodel, or an ensemble with no ensemble parameter, writes no YAML
            // file and raises no error.
            if (hypermodel.isEnsembleHypermodel()) {
                String ensembleJson = (String) params.get(ENSEMBLE_PARAMETER_NAME);
                if (ensembleJson != null) {
                    // Gson parses the JSON into an EnsembleModel, and Jackson's YAML mapper then
                    // serialises that object, overwriting any existing ensemble.yml.
                    EnsembleModel mainModel = GsonUtils.GSON.fromJson(ensembleJson, EnsembleModel.class);
                    ObjectMapper yamlMapper = new ObjectMapper(new YAMLFactory())
                            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    yamlMapper.writeValue(Paths.get(outputFolder, ENSEMBLE_DESCRIPTION_FILE).toFile(), mainModel);
                }
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private Hypermodel getHypermodel() throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        // Class.newInstance needs an accessible no-argument constructor; the hyperModelClass value
        // must be the class's fully qualified name.
        return (Hypermodel) Class.forName((String) params.get("hyperModelClass")).newInstance();
    }

    public static class Builder {
        private String outputFolder;

        public Builder outputFolder(String outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public TaskDescriptor<PrintModelInfoTask> build() {
            // The descriptor is tied to this task class and carries only the output folder; the
            // other parameters read here come from elsewhere in params.
            TaskDescriptor<PrintModelInfoTask> taskDescriptor = new TaskDescriptor(PrintModelInfoTask.class);
            taskDescriptor.parameter(PrintModelInfoTask.PARAM_OUTPUT_FOLDER, outputFolder);
            return taskDescriptor;
        }
    }
}
