/*
 * Adds one callable training subprocess to a ProcessWorkflow for each language-model feature
 * extractor found for a hyper-model class. The extractors are gathered into a set ordered by model
 * code and checked for repeated codes. Each extractor's subworkflow composer is then set up with a
 * prefix and a parameter map, and it composes its steps between the subprocess's begin and end
 * calls. The shorter overload uses "default" as the hpo id.
 */
package com.dorsadex.nlp.uima.workflow.languageModel;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.composer.ISubWorkflowComposer;
import com.dorsadex.nlp.uima.workflow.composer.ProcessWorkflow;
import com.dorsadex.nlp.uima.workflow.composer.flow.CallableSubprocess;
import com.dorsadex.nlp.uima.workflow.util.ModelConfigurationUtils;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Utility class for building language models training subprocesses.
 */
public class LanguageModelTrainSubprocessBuilder {

    private LanguageModelTrainSubprocessBuilder() {
        // util class
    }

    public static void buildTrainableFeatureSubprocesses(ProcessWorkflow workflow, String hyperModelClass, Map<String, Object> params)
            throws Exception {
        buildTrainableFeatureSubprocesses(workflow, hyperModelClass, params, "default");
    }

    /**
     * Build subprocess for training feature extractors.
     *
     * @param workflow         target workflow
     * @param hyperModelClass  to extract fe for training
     * @param params           flow parameters
     * @param hpoId            field code used to select field info and name subprocesses
     * @throws Exception in case of failures
     */
    public static void buildTrainableFeatureSubprocesses(ProcessWorkflow workflow, String hyperModelClass, Map<String, Object> params, String hpoId) throws Exception {
        // The TreeSet compares by model code only, so subprocesses are built in code order, and an
        // extractor whose code equals one already in the set is not added.
        Set<ILanguageModelFE<Annotation>> languageModelFEs = new TreeSet<>(
                Comparator.comparing(ILanguageModelFE::getLanguageModelCode));
        languageModelFEs.addAll(ModelConfigurationUtils.getLanguageModelFEs(hyperModelClass, params));

        checkModelCodeUniqueness(languageModelFEs);

        if (!languageModelFEs.isEmpty()) {
            for (ILanguageModelFE<?> languageModelFE : languageModelFEs) {
                // The id joins a hash of hpoId with the code, so the same model gets separate
                // subprocesses for hpo ids whose hashes differ.
                CallableSubprocess lmTrainSubprocess = workflow.addCallableSubprocess("train_" + ModelConfigurationUtils.getHash(hpoId) + "_" + languageModelFE.getLanguageModelCode());
                // begin must come before composeSubFlow and end after it, so that the composed
                // steps fall inside this subprocess.
                lmTrainSubprocess.begin();
                ISubWorkflowComposer subComposer = languageModelFE
                        .getSubflowComposer()
                        .setAllowChildAsSeprateJob(false)
                        .setPrefix(languageModelFE.getLanguageModelCode());
                Map<String, Object> parameters = new HashMap<>();
                // These are expression strings, left as written here for the engine to resolve
                // from process variables at run time.
                parameters.put("inputDirectory", "${inputTrainSet}");
                parameters.put("outputDirectory", "${languageModelFolder}");
                parameters.put("trainingSetFolder","${inputSplitFolder}");
                final String fieldsJson = (String) params.getOrDefault("fields", FieldInfoJsonUtils.DEFAULT_FIELD_INFO_LIST_JSON);
                parameters.put("resourcesDirectory", params.get("resourcesDirectory"));
                // Passed only when present, as a string; for example, an Integer 5 becomes "5".
                Object minFrequency = params.get("minFeaturesFrequency");
                if (minFrequency != null)
                    parameters.put("minFeaturesFrequency", String.valueOf(minFrequency));
                parameters.put("cluster.job.train.root.allInOneJob", params.get("cluster.job.train.root.allInOneJob"));
                // Serializes a field whose code equals hpoId; when none matches, the default field
                // info JSON is used instead.
                parameters.put("fieldInfo", FieldInfoJsonUtils.fromJson(fieldsJson).stream().filter(f -> Objects.equals(f.getCode(), hpoId))
                        .findAny().map(GsonUtils.GSON::toJson).orElse(FieldInfoJsonUtils.DEFAULT_FIELD_INFO_JSON));
                parameters.put("hpoId", hpoId);
                subComposer.initialize(parameters);
                subComposer.composeSubFlow(lmTrainSubprocess);

                lmTrainSubprocess.end();
            }
        }
    }

    /**
     * Checks the uniqueness of the specified LM codes in a set of LM feature extractors and throws an exception in the case of duplicates.
     *
     * @param languageModelFEs set of language model-related feature extractors
     */
    private static void checkModelCodeUniqueness(Set<ILanguageModelFE<Annotation>> languageModelFEs) {
        // codes.add returns false for a code already seen, so only repeats are collected; for
        // example, codes a, b, a give [a].
        Set<String> codes = new HashSet<>();
        List<String> duplicateCodes = languageModelFEs.stream().map(ILanguageModelFE::getLanguageModelCode).filter(c -> !codes.add(c))
                .collect(Collectors.toList());
        if (!duplicateCodes.isEmpty()) {
            throw new IllegalArgumentException("Duplicated LM codes: " + duplicateCodes);
        }
    }

}
