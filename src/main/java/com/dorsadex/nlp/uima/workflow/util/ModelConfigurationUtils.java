/*
 * Static helpers that read an experiment's settings from two kinds of maps. The workflow parameter
 * map holds experimentId, hyperModelClass, experimentConfigurationPath, hpoId and workingFolder.
 * The experiment configuration map, loaded from the file named by experimentConfigurationPath,
 * holds FE, mlConfig, annotators, preprocessors, documentParser and other entries. The getters
 * cast each entry to its expected type, so a wrong type surfaces as a ClassCastException at the
 * call or later. Helpers based on a Hypermodel instantiate the named class by reflection on every
 * call.
 */
package com.dorsadex.nlp.uima.workflow.util;

import com.google.common.base.Preconditions;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.FixedSetDimension;
import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.annotator.AnnotatorProcessingType;
import com.dorsadex.nlp.uima.api.component.PipelineStep;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.api.wrapper.IMlConfig;
import com.dorsadex.nlp.uima.docparser.DocumentParser;
import com.dorsadex.nlp.uima.docparser.WorkflowConfiguration;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.ParameterSerializationUtil;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.model.IConfigurationsProvider;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationProviderDecorator;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModelConfigurationUtils {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private ModelConfigurationUtils() {
    }

    /**
     * experimentId and hyperModelClass only have to be present and appear in the error message;
     * the configuration itself comes solely from experimentConfigurationPath.
     */
    public static Map<String, Object> getExperimentConfiguration(Map<String, Object> params) {
        String experimentId = (String) params.get("experimentId");
        Preconditions.checkNotNull(experimentId, "Experiment id was not passed as parameter");
        String hyperModelClass = (String) params.get("hyperModelClass");
        Preconditions.checkNotNull(hyperModelClass, "Hyper-model class was not passed as parameter");
        String experimentConfigurationPath = (String) params.get("experimentConfigurationPath");
        logger.info("Read params form file {}", experimentConfigurationPath);
        // A null or non-file path already throws IllegalStateException inside the loader, so the
        // check below only guards against a null map returned by the loader.
        Map<String, Object> experimentConfiguration = loadExperimentConfiguration(experimentConfigurationPath);
        Preconditions.checkNotNull(experimentConfiguration, "There is no configuration for experiment %s in model %s", experimentId, hyperModelClass);
        return experimentConfiguration;
    }

    @Deprecated
    public static IConfigurationsProvider getConfigurationForModel(String hyperModelClass, Map<String, Object> params) throws Exception {
        // The class needs a public no-argument constructor, and a new Hypermodel is created on
        // every call.
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        return hypermodel.getConfigurationsProvider(params);
    }

    public static Set<LanguageModelFE<Element>> getLanguageModelFEs(String hyperModelClass, Map<String, Object> params) throws Exception {
        return getLanguageModelFEs(getConfigurationForModel(hyperModelClass, params));
    }

    public static Set<LanguageModelFE<Element>> getLanguageModelFEs(IConfigurationsProvider conf) {
        // Only decorated providers are searched; any other provider yields an empty set.
        if (conf instanceof ConfigurationProviderDecorator) {
            List<Dimension> dimensions = conf.getDimensions().get("FE");
            // Each FE dimension is expanded to all its candidate values, and only LanguageModelFE
            // instances are kept. The HashSet then merges extractors that are equal by equals and
            // hashCode across dimensions.
            List<LanguageModelFE<Element>> lmExtractors = dimensions.stream()
                    .map(dimension -> ParameterSpaceUtil.getAllValues(dimension).stream()
                            .filter(fe -> fe instanceof LanguageModelFE)
                            .map(fe -> (LanguageModelFE<Element>) fe)
                    ).flatMap(Function.identity())
                    .collect(Collectors.toList());

            return new HashSet<>(lmExtractors);

        } else {
            return Collections.emptySet();
        }
    }

    @SuppressWarnings("unchecked")
    public static <T extends FeatureExtractor> List<T> getFeatureExtractorList(Map<String, Object> configuration) {
        // FE may hold a list or a single extractor; null or any other type gives an empty list.
        Object extractors = configuration.get("FE");
        List<T> finalExtractors = new ArrayList<>();
        if (extractors instanceof List) {
            ((List<?>) extractors).forEach(f -> finalExtractors.add((T) f));
        } else if (extractors instanceof FeatureExtractor){
            finalExtractors.add((T) extractors);
        }
        return finalExtractors;
    }

    public static IMlConfig getMlConfig(Map<String, Object> configuration) {
        // Returns null when mlConfig is absent.
        return (IMlConfig) configuration.get("mlConfig");
    }

    public static List<Annotator> getConfiguredAnnotators(Map<String, Object> configuration) {
        // The raw List cast skips element type checks, so each element is assumed to be an
        // Annotator.
        return (List) ParameterSpaceUtil.wrapAsList(configuration.get("annotators"));
    }

    /**
     * The UIMA document parser of the experiment ("documentParser", or the default parser when
     * absent) with its "preprocessors", given as PreProcessorDescriptions or as preprocessor
     * instances, which are added by class.
     */
    public static WorkflowConfiguration getDocumentParserBuilder(Map<String, Object> configuration) {
        List<PreProcessorDescription> preprocessors = new ArrayList<>();
        // Entries that are neither descriptions nor preprocessors are skipped silently.
        for (Object preprocessor : ParameterSpaceUtil.wrapAsList(configuration.get("preprocessors"))) {
            if (preprocessor instanceof PreProcessorDescription) {
                preprocessors.add((PreProcessorDescription) preprocessor);
            } else if (preprocessor instanceof IPreprocessor) {
                // Only the class is recorded, so settings held in the preprocessor instance are
                // not carried into the description.
                preprocessors.add(new PreProcessorDescription(((IPreprocessor) preprocessor).getClass()));
            }
        }
        // documentParser is cast without a check, so a value of another type throws
        // ClassCastException here.
        return new WorkflowConfiguration()
                .setDocumentParser((DocumentParser) configuration.get("documentParser"))
                .setPreprocessors(preprocessors);
    }

    /**
     * UIMA annotators (PipelineSteps) of the experiment, run before feature extraction.
     */
    public static List<PipelineStep> getLegacyConfiguredAnnotators(Map<String, Object> configuration) {
        return ParameterSpaceUtil.wrapAsList(configuration.get("legacyAnnotators"));
    }

    /**
     * UIMA annotators (PipelineSteps) of the experiment, run after feature extraction.
     */
    public static List<PipelineStep> getConfiguredPostAnnotators(Map<String, Object> configuration) {
        return ParameterSpaceUtil.wrapAsList(configuration.get("postAnnotators"));
    }

    public static AnnotatorProcessingType getAnnotatorProcessingType(Map<String, Object> params) throws Exception {
        // A missing hyperModelClass passes null, and Class.forName then throws
        // NullPointerException.
        return getAnnotatorProcessingType((String) params.get("hyperModelClass"));
    }

    /**
     * CLASSIFICATION for a classification hypermodel, IE for any other.
     */
    public static AnnotatorProcessingType getAnnotatorProcessingType(String hyperModelClass) throws Exception {
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).newInstance();
        return hypermodel.getType() == ModelType.CLASSIFICATION ? AnnotatorProcessingType.CLASSIFICATION : AnnotatorProcessingType.IE;
    }

    public static String getHpoId(Map<String, Object> params) {
        // Returns null when no hpoId is set.
        return (String) params.get("hpoId");
    }

    /**
     * MD5 hex of the value, usable in process and task ids whatever characters the value holds.
     */
    public static String getHash(String value) {
        // String.valueOf turns a null value into "null", so a missing hpo id still yields a fixed
        // 32-character hash rather than throwing.
        return DigestUtils.md5Hex(String.valueOf(value));
    }

    public static String getHpoIdHash(Map<String, Object> params) {
        return getHash(getHpoId(params));
    }

    public static boolean testSetExists(Map<String, Object> params) {
        // Example: workingFolder /work checks /work/input/test-set, which may be a file or a
        // directory.
        return Files.exists(Paths.get((String) params.get("workingFolder"), "input", "test-set"));
    }

    public static boolean metadataExists(Map<String, Object> params) {
        // Uses the same location scheme as testSetExists, under input/metadata.
        return Paths.get((String) params.get("workingFolder"), "input", "metadata").toFile().exists();
    }

    public static int numFoldsForFullEval(Map<String, Object> params, int defaultFoldsNumber) {
        // Returns 1 when a test set exists, otherwise the caller's default; for example, 5 stays 5
        // without a test set.
        return testSetExists(params) ? 1 : defaultFoldsNumber;
    }

    public static int numFoldsForPreEval(Map<String, Object> params, int defaultFoldsNumber) {
        // Uses the same rule as numFoldsForFullEval.
        return testSetExists(params) ? 1 : defaultFoldsNumber;
    }

    /**
     * Checks whether hyperparameters optimization is requested.
     *
     * @param configuration configurations provider to check
     * @return true if any dimension of the configuration is not a fixed set
     */
    public static boolean isHpoEnabled(IConfigurationsProvider configuration) {
        // An empty dimension map has nothing to sweep and returns false.
        for (Dimension dimension : configuration.getDimensions().values()) {
            if (!(dimension instanceof FixedSetDimension)) {
                return true;
            }
        }
        return false;
    }

    public static String getPreferredClassOrder(Map<String, Object> configuration) {
        Object preferredOder = configuration.get("preferredOutcomesOrder");
        // The order value is serialized to a JSON string with Gson, so a list of b and a becomes
        // ["b","a"]; an absent value gives null.
        return preferredOder != null ? GsonUtils.GSON.toJson(preferredOder) : null;
    }

    public static Map<String, Object> getExperimentConfiguration(ConfigurationData configurationData) {
        String experimentConfigPath = (String) configurationData.getParameter("experimentConfigurationPath");
        // Unlike the Map overload, this one does not require experimentId or hyperModelClass.
        return loadExperimentConfiguration(experimentConfigPath);
    }

    public static Map<String, Object> loadExperimentConfiguration(final String fileName) {
        Map<String, Object> experimentConfiguration;
        // The path must name an existing regular file; a directory or a missing path is rejected.
        if (fileName != null && Paths.get(fileName).toFile().isFile()) {
            experimentConfiguration = ParameterSerializationUtil.loadParameters(new File(fileName));
        } else {
            throw new IllegalStateException("experimentConfigurationPath should be not null and should be file: " + fileName);
        }
        return experimentConfiguration;
    }
}
