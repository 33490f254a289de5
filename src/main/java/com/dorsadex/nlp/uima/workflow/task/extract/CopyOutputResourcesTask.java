/*
 * Gathers the files or directories that configured annotators write to their output repositories
 * and copies them under outputPath. execute loads the experiment configuration from params and
 * takes the legacy annotator steps from it. For each external resource of a step,
 * copyOutputResource keeps only configurable data resources whose "repository" parameter
 * deserializes to an OutputRepository. copyToOutput then copies the resource's url from that
 * repository's training mode directory to outputPath + url. A step or resource that fails one of
 * these checks is skipped without error, while an exception is rethrown as SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.external.OutputRepository;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.BaseTask;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Parameter;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.uima.resource.ConfigurableDataResourceSpecifier;
import org.apache.uima.resource.ExternalResourceDescription;
import org.apache.uima.resource.ResourceSpecifier;
import org.apache.uima.resource.metadata.ConfigurationParameterSettings;
import org.apache.uima.resource.metadata.ResourceManagerConfiguration;
import org.apache.uima.resource.metadata.ResourceMetaData;

/**
 * Copy output resources of the configured annotators from the training mode directory
 * of their output repository to the output path
 */
public class CopyOutputResourcesTask extends BaseTask {
    /**
     * The Builder stores its value under this name, which the task's annotated field reads.
     */
    public static final String PARAM_OUTPUT_PATH = "outputPath";

    @Parameter(PARAM_OUTPUT_PATH)
    private String outputPath;

    @Override
    public void execute() {
        try {
            Map<String, Object> configuration = ModelConfigurationUtils.getExperimentConfiguration(params);
            List<PipelineStep> configuredAnnotators = ModelConfigurationUtils.getLegacyConfiguredAnnotators(configuration);

            for (PipelineStep annotator : configuredAnnotators) {
                // A description is built for each step with an empty map as its argument, only to
                // read the external resources it declares.
                ResourceManagerConfiguration resourceManagerConfiguration = annotator.getDescription(new HashMap<>()).getResourceManagerConfiguration();
                if (resourceManagerConfiguration != null) {
                    for (ExternalResourceDescription resource : resourceManagerConfiguration.getExternalResources()) {
                        copyOutputResource(resource);
                    }
                }
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private void copyOutputResource(ExternalResourceDescription externalResource) throws Exception {
        ResourceSpecifier resourceSpecifier = externalResource.getResourceSpecifier();
        if (resourceSpecifier instanceof ConfigurableDataResourceSpecifier) {
            ResourceMetaData metaData = ((ConfigurableDataResourceSpecifier) resourceSpecifier).getMetaData();
            String url = ((ConfigurableDataResourceSpecifier) resourceSpecifier).getUrl();
            ConfigurationParameterSettings settings = metaData.getConfigurationParameterSettings();
            Object repositoryJson = settings.getParameterValue("repository");
            if (repositoryJson != null) {
                // The parameter value is cast to String; a value of another type makes the cast
                // fail, and execute wraps that failure as SdkException.
                Object repository = JsonSerializationUtil.readObjectFromString((String) repositoryJson);
                if (repository instanceof OutputRepository) {
                    copyToOutput(url, (OutputRepository) repository);
                }
            }
        }
    }

    private void copyToOutput(String url, OutputRepository repository) throws IOException {
        // Resources whose repository has no training mode directory, or whose file was never
        // produced, are skipped.
        if (repository.getTrainingModeDir() == null) {
            return;
        }
        Path input = Paths.get(repository.getTrainingModeDir()).resolve(url);
        if (Files.notExists(input)) {
            return;
        }
        // The path is joined as plain strings, so outputPath needs a trailing separator; "out/" +
        // "model.bin" gives out/model.bin, while "out" gives outmodel.bin.
        Path output = Paths.get(outputPath + url);
        // An existing output file is left as it is. When the input is a directory, Files.copy
        // creates only an empty directory, and the step below fills it.
        if (Files.notExists(output)) {
            Path outputParent = output.getParent();
            if (Files.notExists(outputParent)) {
                Files.createDirectories(outputParent);
            }
            Files.copy(input, output);
        }
        // Fills a directory created just above, or merges into one that already existed,
        // overwriting files of the same name.
        if (Files.isDirectory(output)) {
            FileUtils.copyDirectory(input.toFile(), output.toFile());
        }
    }

    public static class Builder {
        private String outputPath;

        public Builder outputPath(String outputPath) {
            this.outputPath = outputPath;
            return this;
        }

        public TaskDescriptor<CopyOutputResourcesTask> build() {
            TaskDescriptor<CopyOutputResourcesTask> taskDescriptor = new TaskDescriptor<>(CopyOutputResourcesTask.class);
            taskDescriptor.parameter(PARAM_OUTPUT_PATH, outputPath);
            return taskDescriptor;
        }
    }
}
