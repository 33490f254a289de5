/*
 * Multi-class variant of the NB-SVM language model extractor. It uses the same path template and
 * onInit resolution as NbLanguageModelFE, but the model file name, the language model code and the
 * composer all carry a configurable extractorKey. Because the composer's training task and onInit
 * both name the file through NbSvmUtils.getModelFileName with the same type, context and key,
 * training output and runtime lookup stay aligned. The key must be set before onInit and
 * getSubflowComposer are called.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.annotator.nb.NbMultiClassFeatureExtractor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Naive bayes - Support vector machines language model feature extractor.
 */
public class NbSvmMultiClassLanguageModelFE<T extends Element> extends NbMultiClassFeatureExtractor<T>
        implements LanguageModelFE<T> {

    private static final String PARAM_FILE_NAME = "fileName";
    private int context;
    private NbLanguageModelFE.NbExtractorType extractorType;
    private List<String> dependencies = new ArrayList<>();
    private String configContext = "default";
    /**
     * Used in the model file name, the model code and the composer; changing it after onInit
     * leaves an already resolved path unchanged.
     */
    private String extractorKey = "tf";

    private NbSvmMultiClassLanguageModelFE() {
        // hidden constructor
    }

    public NbSvmMultiClassLanguageModelFE(NbLanguageModelFE.NbExtractorType extractorType, int context, FeatureExtractor<T> subExtractor) {
        // Joining with no separator yields "${languageModelFolder}${fileName}".
        super(StringUtils.join(new String[]{"${", "languageModelFolder", "}${", PARAM_FILE_NAME, "}"}),
                subExtractor);
        this.context = context;
        this.extractorType = extractorType;
    }

    @Override
    public BaseSubFlowComposer getSubflowComposer() {
        // Passes the key on so that the trained file name matches the one onInit resolves.
        return new NbSvmMultiClassSubComposer<>(extractorType, context, subExtractor).setExtractorKey(extractorKey);
    }

    public NbSvmMultiClassLanguageModelFE<T> setExtractorKey(String extractorKey) {
        this.extractorKey = extractorKey;
        return this;
    }

    @Override
    @OnInit
    public void onInit(Map<String, String> initParams) {
        try {
            String languageModelFolder = getLanguageModelFolder(initParams);
            // The template is resolved before the parent's onInit; any failure is rethrown as
            // SdkException.
            nbRatioFileName = injectValuesToNbRationFileNameTemplate(languageModelFolder);
            super.onInit(initParams);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public String getLanguageModelCode() {
        // Example: NGRAMS, context 3, key "tf" gives "NB_NGRAMS_3_tf".
        return "NB_" + extractorType.toString() + "_" + context + "_" + extractorKey;
    }

    @Override
    public LanguageModelFE<T> setDependencies(String... dependencies) {
        // Replaces the default empty list with a fixed-size list backed by the given array.
        this.dependencies = Arrays.asList(dependencies);
        return this;
    }

    @Override
    public List<String> getDependencies() {
        return dependencies;
    }

    @Override
    public void setConfigContext(String configContext) {
        this.configContext = configContext;
    }

    @Override
    public String getConfigContext() {
        return configContext;
    }

    /**
     * Plain concatenation, so the folder needs a trailing separator; a null configContext adds no
     * subfolder.
     */
    private String getLanguageModelFolder(Map<String, String> initParams) {
        String languageModelFolder = initParams.get("languageModelFolder");
        Preconditions.checkNotNull(languageModelFolder, "Language model folder is not provided");

        if (configContext != null) {
            languageModelFolder = languageModelFolder + configContext + "/";
        }
        return languageModelFolder;
    }

    private String injectValuesToNbRationFileNameTemplate(String languageModelFolder) {
        Map<String, Object> params = ImmutableMap.of(
                "languageModelFolder", languageModelFolder,
                PARAM_FILE_NAME, NbSvmUtils.getModelFileName(extractorType, context, extractorKey));

        return new StrSubstitutor(params).replace(nbRatioFileName);
    }
}
