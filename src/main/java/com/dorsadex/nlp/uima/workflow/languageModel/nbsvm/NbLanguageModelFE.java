/*
 * Feature extractor for a single NB-SVM ratio model over ngrams or skip-ngrams. The constructor
 * hands its parent a path template "${languageModelFolder}${fileName}". onInit fills that template
 * into nbRatioFileName using the init folder plus configContext and a file name fixed to the "tf"
 * key, then runs the parent's onInit. Training is delegated to an NbSvmSubComposer built from the
 * same type and context.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.annotator.NbFeatureExtractor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrSubstitutor;

/**
 * Naive bayes - Support vector machines language model feature extractor.
 */
public class NbLanguageModelFE<T extends Element> extends NbFeatureExtractor<T> implements LanguageModelFE<T> {

    /**
     * Placeholder key shared by the constructor's template and the substitution map; the two must
     * match.
     */
    private static final String PARAM_FILE_NAME = "fileName";

    public static enum NbExtractorType {
        /**
         * Each description becomes part of the third string passed to the parent constructor.
         */
        NGRAMS("NbSvm_ngram"),
        SKIP_NGRAMS("NbSvm_skipNgram");

        NbExtractorType(String description) {
            this.description = description;
        }

        String description;

    }

    private int context;
    private NbExtractorType extractorType;
    private List<String> dependencies = new ArrayList<>();
    private String configContext = "default";

    private NbLanguageModelFE() {
        // hidden constructor
    }

    public NbLanguageModelFE(NbExtractorType extractorType, int context, FeatureExtractor<T> subExtractor) {
        // Joining with no separator yields "${languageModelFolder}${fileName}".
        super(StringUtils.join(new String[]{"${", "languageModelFolder", "}${", PARAM_FILE_NAME, "}"}),
                subExtractor,
                StringUtils.join(new Serializable[]{extractorType.description, context, extractorType.name(), context}));
        this.context = context;
        this.extractorType = extractorType;
    }


    @Override
    public BaseSubFlowComposer getSubflowComposer() {
        // No extractor key is set here, unlike in the multi-class extractor.
        return new NbSvmSubComposer<>(extractorType, context, subExtractor);
    }

    @Override
    public String toString() {
        return "NbLanguageModelFE [extractorType=" + extractorType + ", nbRatioFileName=" + nbRatioFileName
                + "]";
    }


    @Override
    @OnInit
    public void onInit(Map<String, String> initParams) {
        try {
            String languageModelFolder = getLanguageModelFolder(initParams);
            // The template is replaced before the parent's onInit runs; every failure, including a
            // missing folder, is rethrown as SdkException.
            nbRatioFileName = injectValuesToNbRationFileNameTemplate(languageModelFolder);
            super.onInit(initParams);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    @Override
    public String getLanguageModelCode() {
        // Example: NGRAMS with context 2 gives "NB_NGRAMS_2".
        return "NB_" + extractorType.toString() + "_" + context;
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
     * Plain concatenation, so the folder must end with a separator; "/models/" with "default"
     * becomes "/models/default/", and a null configContext leaves the folder unchanged.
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
                PARAM_FILE_NAME, NbSvmUtils.getModelFileName(extractorType, context, "tf"));

        return new StrSubstitutor(params).replace(nbRatioFileName);
    }
}
