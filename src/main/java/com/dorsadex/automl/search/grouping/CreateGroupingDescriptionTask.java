/*
 * Writes a JSON file that maps each model name of a grouping hypermodel to its sub-model class
 * name. init prepares the output folder and instantiates the hypermodel named in the parameters.
 * execute then reads that hypermodel's grouping list, refuses an empty one, and saves the mapping
 * as pretty-printed JSON. The nested Descriptor sets the output path.
 */
package com.dorsadex.automl.search.grouping;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.grouping.Grouping;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;

public class CreateGroupingDescriptionTask extends BaseTask {
    public static final String PARAMETER_OUTPUT_PATH = "outputPath";
    public static final String OUTPUT_FOLDER_NAME = "output";
    public static final String MODEL_FOLDER_NAME = "model";

    @Parameter(PARAMETER_OUTPUT_PATH)
    private String outputPath;
    private Hypermodel hypermodel;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // createDirectory makes only the last path element, so the parent of outputPath must
        // already exist or init throws.
        Path output = Paths.get(outputPath);
        if (!output.toFile().exists()) {
            Files.createDirectory(output);
        }

        // The hypermodel is built reflectively from the hyperModelClass parameter, which must name
        // a Hypermodel with a no-argument constructor. execute depends on init having set it.
        String hyperModelClass = (String) params.get("hyperModelClass");
        hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
    }

    public void execute() {
        List<Grouping> groupMapping = hypermodel.getGroupingMapping();
        // isEmpty also treats a null list as empty.
        if (CollectionUtils.isEmpty(groupMapping)) {
            throw new SdkException("Mapping is empty for grouping model " + hypermodel.getClass());
        }
        // group model name -> sub-model class name
        Map<String, String> groupMappingMap = groupMapping.stream()
                .collect(Collectors.toMap(Grouping::getModel, grouping -> grouping.getHypermodel().getName()));
        // The map above comes from Collectors.toMap, which throws IllegalStateException, not
        // SdkException, on a repeated model name. It yields a HashMap, so the key order in the
        // JSON need not follow the grouping list.
        String groupMappingJson = GsonUtils.PRETTY_GSON.toJson(groupMappingMap);
        try {
            // Writes to <outputPath>/group-mapping.json and replaces any earlier content.
            File groupingFile = Paths.get(outputPath).resolve("group-mapping.json").toFile();
            FileUtils.write(groupingFile, groupMappingJson, StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    public static class Descriptor extends TaskDescriptor<CreateGroupingDescriptionTask> {

        public Descriptor() {
            super(CreateGroupingDescriptionTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor outputPath(String output) {
            return parameter(PARAMETER_OUTPUT_PATH, output);
        }
    }
}
