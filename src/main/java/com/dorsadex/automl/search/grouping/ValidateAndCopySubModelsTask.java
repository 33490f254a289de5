/*
 * Checks that a grouping hypermodel's sub-models share its model type and that each listed
 * sub-model folder holds the expected output entries. It then copies each folder under the output
 * path by id. init creates the output folder, rejects an empty id list and instantiates the
 * hypermodel, and execute relies on all three. Checks and copies run in order and stop at the
 * first failure, which is raised as SdkException. The copied output/statistics layout under each
 * id is what CombineStatisticsTask reads when it is given the same output path.
 */
package com.dorsadex.automl.search.grouping;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class ValidateAndCopySubModelsTask extends BaseTask {
    public static final String PARAMETER_OUTPUT_PATH = "outputPath";
    public static final String PARAMETER_INPUT_PATH = "inputPath";
    public static final String PARAMETER_GROUP_IDS = "groupModelIds";
    public static final String OUTPUT_FOLDER_NAME = "output";
    public static final String MODEL_FOLDER_NAME = "model";
    public static final String STATISTICS_FOLDER_NAME = "statistics";

    @Parameter(PARAMETER_INPUT_PATH)
    private String inputPath;
    @Parameter(PARAMETER_OUTPUT_PATH)
    private String outputPath;
    @Parameter(PARAMETER_GROUP_IDS)
    private List<String> groupModelIds;

    private Hypermodel hypermodel;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        Path output = Paths.get(outputPath);
        // As in the other tasks, createDirectory needs the parent folder to exist already.
        if (!output.toFile().exists()) {
            Files.createDirectory(output);
        }

        // Checked in init, so an empty or null id list fails before execute copies anything.
        if (CollectionUtils.isEmpty(groupModelIds)) {
            throw new SdkException("Mapping is empty for grouping model");
        }

        String hyperModelClass = (String) params.get("hyperModelClass");
        hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
    }

    public void execute() {
        // Type checks run first, so a mismatched sub-model stops the task before any folder is
        // copied.
        validateSubModelTypes();

        Path output = Paths.get(outputPath);
        groupModelIds.forEach(id -> {
            Path modelPath = Paths.get(inputPath).resolve(id);
            // A sub-model folder that lacks output/model-info.json, output/model or
            // output/statistics stops the task here, and ids processed earlier stay copied.
            validateModelFolder(modelPath);

            Path outputPerModel = output.resolve(id);
            try {
                // createDirectory fails if <outputPath>/<id> already exists, so an id listed twice
                // throws on its second pass. copyDirectory then copies the folder's contents into
                // the new directory.
                Files.createDirectory(outputPerModel);
                FileUtils.copyDirectory(modelPath.toFile(), outputPerModel.toFile());
            } catch (Exception e) {
                throw new SdkException(e);
            }

        });
    }

    private void validateSubModelTypes() {
        // Checks every class in the hypermodel's grouping list, which is separate from
        // groupModelIds; the ids are not matched against it.
        hypermodel.getGroupingMapping().forEach(grouping -> {
            Hypermodel subModel = null;
            try {
                // Each sub-model class is instantiated through its no-argument constructor only to
                // read its type, code and version.
                subModel = (Hypermodel) grouping.getHypermodel().getDeclaredConstructor().newInstance();
                if (!subModel.getType().equals(hypermodel.getType())) {
                    String message = String.format(
                            "Sub-model %s:%s, has modelType = '%s', which does not corresponds to root model type '%s'",
                            subModel.getCode(),
                            subModel.getVersion(),
                            subModel.getType().name(),
                            hypermodel.getType().name()
                    );
                    throw new SdkException(message);
                }
            } catch (SdkException e) {
                throw e;
            } catch (Exception e) {
                throw new SdkException(e);
            }
        });
    }

    private void validateModelFolder(Path modelPath) {
        validatePath(modelPath, OUTPUT_FOLDER_NAME, "model-info.json");
        validatePath(modelPath, OUTPUT_FOLDER_NAME, MODEL_FOLDER_NAME);
        validatePath(modelPath, OUTPUT_FOLDER_NAME, STATISTICS_FOLDER_NAME);
    }

    private void validatePath(Path modelPath, String... subPaths) {
        // Joins the sub-paths under modelPath. exists() accepts a file or a folder alike, so the
        // kind of entry is not checked.
        Path path = Paths.get(modelPath.toString(), subPaths);
        if (!path.toFile().exists()) {
            throw new SdkException(String.format("Mandatory folder or file is missing %s", path));
        }
    }

    public static class Descriptor extends TaskDescriptor<ValidateAndCopySubModelsTask> {

        public Descriptor() {
            super(ValidateAndCopySubModelsTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            // The cast keeps chained builder calls typed as this Descriptor.
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor outputPath(String output) {
            return parameter(PARAMETER_OUTPUT_PATH, output);
        }

        public Descriptor inputPath(String input) {
            return parameter(PARAMETER_INPUT_PATH, input);
        }

        public Descriptor groupModelIds(List<String> ids) {
            return parameter(PARAMETER_GROUP_IDS, ids);
        }
    }
}
