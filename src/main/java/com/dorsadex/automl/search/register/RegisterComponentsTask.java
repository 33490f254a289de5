/*
 * Registers pipeline components named in <configPath>/parameters.json with a ComponentRegister
 * rooted at the output directory. Every entry of the "FE" list is registered, and from
 * "annotators" only the TokenAnnotator instances are. The ids returned by the register are written
 * to extractor-ids.txt and tokenizer-ids.txt, and these files go in the config directory, not the
 * output directory. init must run before execute because the register is created there. I/O
 * failures are rethrown as UncheckedIOException.
 */
package com.dorsadex.automl.search.register;

import com.dorsadex.automl.register.ComponentRegister;
import com.dorsadex.automl.register.ComponentRegisterUtils;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.TokenAnnotator;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

public class RegisterComponentsTask extends BaseTask {

    public static final String PARAMETER_OUTPUT_PATH = "outputPath";
    public static final String PARAMETER_CONFIG_PATH = "configPath";

    @Parameter(PARAMETER_CONFIG_PATH)
    protected String configPath;

    @Parameter(PARAMETER_OUTPUT_PATH)
    protected String outputDir;

    private ComponentRegister register;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The register is built from outputDir here, before execute creates that directory.
        register = new ComponentRegister(Paths.get(outputDir));
    }

    public void execute() {
        Path outputPath = Paths.get(outputDir);

        try {
            Path parametersPath = Paths.get(configPath).resolve("parameters.json");
            Map<String, Object> configuration = ParameterSerializationUtil.loadParameters(parametersPath.toFile());

            // The output directory is created, with any missing parents, before components are
            // stored; the call does nothing if it already exists.
            Files.createDirectories(outputPath);

            Collection<String> extractorsIds = storeExtractors(configuration);
            Path extractorIdsPath = Paths.get(configPath).resolve("extractor-ids.txt");
            ComponentRegisterUtils.writeComponentIds(extractorsIds, extractorIdsPath);

            Collection<String> tokenizersIds = storeTokenizers(configuration);
            Path tokenizersIdsPath = Paths.get(configPath).resolve("tokenizer-ids.txt");
            ComponentRegisterUtils.writeComponentIds(tokenizersIds, tokenizersIdsPath);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The "FE" value is cast to a list without checking. If it is missing or empty,
     * validateComponents throws IllegalConfigurationException before anything is registered. Ids
     * go into a Set, so a duplicate id is written only once and the order is not kept.
     */
    private Collection<String> storeExtractors(Map<String, Object> configuration) {
        List<Object> extractors = (List<Object>) configuration.get("FE");
        validateComponents(extractors, "FE");

        return extractors.stream()
                .map(register::add)
                .collect(Collectors.toSet());
    }

    /**
     * Validation checks the whole annotators list, so a list that has entries but no
     * TokenAnnotator passes and yields an empty id set. The extractors are already registered by
     * the time this runs.
     */
    private Collection<String> storeTokenizers(Map<String, Object> configuration) {
        List<Object> annotators = (List<Object>) configuration.get("annotators");
        validateComponents(annotators, "annotators");

        return annotators.stream()
                .filter(a -> a instanceof TokenAnnotator)
                .map(register::add)
                .collect(Collectors.toSet());
    }

    /**
     * A list that is null or empty throws, and the message names the configuration key.
     */
    private void validateComponents(List<Object> components, String componentName) {
        if (CollectionUtils.isEmpty(components)) {
            throw new IllegalConfigurationException(String.format("Collection of components '%s' should not be empty!", componentName));
        }
    }

    public static class Descriptor extends TaskDescriptor<RegisterComponentsTask> {

        public Descriptor() {
            super(RegisterComponentsTask.class);
        }

        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        /**
         * The path is stored as its absolute string form, so later resolution does not depend on
         * the working directory.
         */
        public Descriptor outputPath(Path output) {
            return outputPath(output.toAbsolutePath().toString());
        }

        public Descriptor outputPath(String output) {
            return parameter(PARAMETER_OUTPUT_PATH, output);
        }

        public Descriptor configPath(String parametersPath) {
            return parameter(PARAMETER_CONFIG_PATH, parametersPath);
        }
    }
}
