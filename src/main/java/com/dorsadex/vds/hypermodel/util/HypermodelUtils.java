/*
 * Builds and loads hypermodel customisation properties. generateModelConfigFile starts from the
 * cluster job params of the hypermodel's workflow composer and its language-model sub-composers.
 * It overrides them from a classpath file hypermodel.<code>.yml, fills default extract-instance
 * bounds, and writes the result as hypermodel.yml. getHypermodelProperties lazily reads
 * hypermodel.yml from the working dir's config folder into a process-wide cache, which reset
 * clears.
 */
package com.dorsadex.vds.hypermodel.util;

import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.composer.job.ClusterJobType;
import com.dorsadex.vds.composer.util.ComposerUtil;
import com.dorsadex.vds.util.YamlUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HypermodelUtils {
    private static final Logger logger = LoggerFactory.getLogger(HypermodelUtils.class);

    private static final String HM_PROJECT_YAML_FILE_PATTERN = "hypermodel.%s.yml";
    private static final String HM_YAML_FILE = "hypermodel.yml";
    private static final String HM_YAML_DESCRIPTION_PATTERN = "Customisation file for hypermodel '%s' (%s)";

    /**
     * Resolves to "cluster.job.extract.root.max-instances"; the MIN key below ends in
     * ".min-instances".
     */
    private static final String PARAM_EXTRACT_JOB_MAX = ClusterJobType.CLUSTER_JOB_PARAMS_PREFIX + ClusterJobType.Extract.ROOT + ".max-instances";
    private static final String PARAM_EXTRACT_JOB_MIN = ClusterJobType.CLUSTER_JOB_PARAMS_PREFIX + ClusterJobType.Extract.ROOT + ".min-instances";

    /**
     * Null means not loaded yet. It is volatile so the unlocked checks in getHypermodelProperties
     * and reset see either null or the fully filled map.
     */
    private static volatile Map<String, Object> modelProps = null;

    private HypermodelUtils() {
    }

    public static Map<String, Object> getHypermodelProperties() throws IOException {
        // Loaded once under the class lock; the map is published only after it is filled
        if (modelProps == null) {
            synchronized (HypermodelUtils.class) {
                if (modelProps == null) {
                    loadModelProps();
                }
            }
        }
        // Every caller receives the same HashMap instance that loadModelProps built.
        return modelProps;
    }

    /**
     * Generates a customisation config for the hypermodel.
     *
     * @param hypermodel Hypermodel for which a customisation file should be generated
     * @param dirToSave directory where the customisation file is written
     * @throws IOException if the directory or the file cannot be written
     */
    public static void generateModelConfigFile(Hypermodel hypermodel, Path dirToSave) throws IOException {
        // Sources are applied in order, so the project YAML overrides composer params and defaults
        // fill only the keys still missing.
        Map<String, Object> hypermodelProps = inheritHyperModelConfigParams(hypermodel);

        if (!Files.exists(dirToSave)) {
            Files.createDirectories(dirToSave);
        }

        String description = String.format(HM_YAML_DESCRIPTION_PATTERN, hypermodel.getCode(), hypermodel.getClass().getName());
        String yamlStr = YamlUtils.convertToYamlTree(hypermodelProps, description);
        Files.write(dirToSave.resolve(HM_YAML_FILE), yamlStr.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, Object> inheritHyperModelConfigParams(Hypermodel hypermodel) {
        Map<String, Object> hypermodelProps;
        // A TreeMap iterates its keys in sorted order when the map is turned into YAML.
        hypermodelProps = new TreeMap<>();

        // Scan cluster job params from composers
        hypermodelProps.putAll(scanModelClasses(hypermodel));
        // Override job instances by project configuration
        overrideFromYamlFile(hypermodel, hypermodelProps);
        // Add default values for global job instances
        addDefaultValues(hypermodelProps);
        return hypermodelProps;
    }

    private static void addDefaultValues(Map<String, Object> hypermodelProps) {
        // Applies only when neither the composers nor the project file set the key; the value is
        // the literal string "default".
        hypermodelProps.putIfAbsent(PARAM_EXTRACT_JOB_MIN, "default");
        hypermodelProps.putIfAbsent(PARAM_EXTRACT_JOB_MAX, "default");
    }

    private static void loadModelProps() throws IOException {
        Map<String, Object> props = new HashMap<>();

        // Load hypermodel.yml from the working dir config if exists
        String workDir = System.getProperty("EVAL_WORKING_DIR", System.getenv("EVAL_WORKING_DIR"));
        String additionalConfigDir = workDir + "/config/";
        Path hmYamlFile = Paths.get(additionalConfigDir, HM_YAML_FILE);
        if (Files.exists(hmYamlFile)) {
            logger.info("Read hypermodel customization from file {}", hmYamlFile);
            String yamlProps = new String(Files.readAllBytes(hmYamlFile), StandardCharsets.UTF_8);
            props.putAll(YamlUtils.convertFromYamlTree(yamlProps));
        } else {
            logger.info("Hypermodel customization file {} was not found", hmYamlFile);
        }
        // Assigned only after the map is filled. When the file is missing, an empty map is cached
        // and the file is not looked for again until reset.
        modelProps = props;
    }

    // Inherits hypermodel customization configuration from its composers
    private static Map<String, Object> scanModelClasses(Hypermodel hypermodel) {
        final Map<String, Object> jobParams = new HashMap<>();

        // Get Composer & SubComposers
        jobParams.putAll(ComposerUtil.getClusterJobParamsAsMap(hypermodel.getWorkflowComposer()));
        // Sub-composer params are put after the workflow composer's, so they win on duplicate
        // keys.
        jobParams.putAll(scanLanguageModelSubComposers(hypermodel));

        return jobParams;
    }

    private static Map<String, Object> scanLanguageModelSubComposers(Hypermodel hypermodel) {
        final Map<String, Object> jobParams = new HashMap<>();
        // Any exception is logged rather than thrown. Params gathered from language models before
        // the failure are kept.
        try {
            // Get language models & sub-composers
            ModelConfigurationUtils.getLanguageModelFEs(hypermodel.getClass().getName(), Collections.emptyMap())
                    .stream()
                    .forEach(langModelFe -> jobParams.putAll(ComposerUtil.getClusterJobParamsAsMap(langModelFe.getSubflowComposer())));
        } catch (Exception e) {
            logger.error("Error during scanning subprocess builders for language model of hypermodel {}",
                    hypermodel.getClass().getName(), e);
        }
        return jobParams;
    }

    private static void overrideFromYamlFile(Hypermodel hypermodel, Map<String, Object> hypermodelProps) {
        final String hmPropsFile = String.format(HM_PROJECT_YAML_FILE_PATTERN, hypermodel.getCode());
        // The leading "/" makes the name absolute from the classpath root instead of relative to
        // the hypermodel class's package. A missing resource gives a null stream and nothing is
        // overridden.
        try (InputStream inputStream = hypermodel.getClass().getResourceAsStream("/" + hmPropsFile)) {
            if (inputStream != null) {
                final String yamlTree = IOUtils.toString(inputStream, StandardCharsets.UTF_8);
                hypermodelProps.putAll(YamlUtils.convertFromYamlTree(yamlTree));
            }
        } catch (Exception e) {
            // On a read or parse error the composer values stay as they are.
            logger.error("Error reading/parsing {} customization file", hmPropsFile, e);
        }
    }

    public static IConfigurationsProvider getConfigurationProvider(Map<String, Object> params) throws Exception {
        // params must map "hyperModelClass" to a fully qualified class name. That class needs a
        // public no-arg constructor and must be a Hypermodel, otherwise the cast fails.
        final String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        return hypermodel.getConfigurationsProvider(params);
    }

    /**
     * After this, the next getHypermodelProperties call reads the file again.
     */
    public static void reset() {
        if (modelProps != null) {
            synchronized (HypermodelUtils.class) {
                if (modelProps != null) {
                    modelProps = null;
                }
            }
        }
    }
}
