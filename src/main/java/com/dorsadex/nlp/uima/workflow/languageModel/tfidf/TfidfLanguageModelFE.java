/*
 * A TF-IDF feature extractor that also acts as a language model component. It supplies a
 * sub-workflow composer that builds the model, and on init it loads a saved model from a URI
 * template. In that template, ${languageModelFolder} is replaced by the folder given at init plus
 * the config context subfolder. If the resolved file does not exist, nothing is loaded and the
 * extractor keeps its current state.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.tfidf;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.dorsadex.nlp.uima.fe.tfidf.TfidfExtractor;
import com.dorsadex.nlp.uima.workflow.languageModel.LanguageModelFE;
import com.dorsadex.spa.core.workflow.composer.BaseSubFlowComposer;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.text.StrSubstitutor;

public class TfidfLanguageModelFE<OUTCOME_T, FOCUS_T extends Element> extends TfidfExtractor<OUTCOME_T, FOCUS_T> implements LanguageModelFE<Element> {

    public static final String TFIDF_EXTRACTOR_FILE_SUFFIX = "_tfidf_extractor.dat";

    /**
     * Example: folder "/models/" with context "default" resolves this to
     * "/models/default/df_tfidf_extractor.dat".
     */
    public static final String DEFAULT_TFIDF_URI = "${languageModelFolder}df_tfidf_extractor.dat";
    
    private final String tfidfUri;
    private final String extractorId;
    private List<String> dependencies;
    /**
     * Appended to the language model folder as a subfolder, and a null value leaves the folder
     * unchanged.
     */
    private String configContext = "default";

    public TfidfLanguageModelFE(String name, FeatureExtractor<FOCUS_T> extractor, String tfidfUri) {
        super(name, extractor);
        extractorId = name;
        // A null URI fails here with a NullPointerException, so onInit never has to substitute
        // into null.
        Preconditions.checkNotNull(tfidfUri, "Tfidf URI in not configured");
        this.tfidfUri = tfidfUri;
    }

    public TfidfLanguageModelFE(String name, FeatureExtractor<FOCUS_T> extractor) {
        this(name, extractor, DEFAULT_TFIDF_URI);
    }

    @Override
    public BaseSubFlowComposer getSubflowComposer() {
        // The inherited sdkSubExtractor becomes the count extractor that the composed preparation
        // task serialises.
        return new TfidfSubComposer<>(sdkSubExtractor);
    }

    @OnInit
    public void onInit(Map<String, String> initParams) {
        String languageModelFolder = getLanguageModelFolder(initParams);

        String fileUri = injectValuesToTfIdfUri(languageModelFolder);
        // A missing file is skipped silently, while a file that exists but fails to load stops
        // init with an SdkException.
        if (fileUri != null && Paths.get(fileUri).toFile().exists()) {
            try {
                load(new File(fileUri).toURI());
            } catch (IOException e) {
                throw new SdkException(e);
            }
        }
    }

    @Override
    public String getLanguageModelCode() {
        // For example, the name "words" gives the code "TFIDF_words".
        return "TFIDF_" + extractorId;
    }

    @Override
    public List<String> getDependencies() {
        // Null until setDependencies is called.
        return dependencies;
    }

    @Override
    public LanguageModelFE<Element> setDependencies(String... dependencies) {
        // Arrays.asList gives a fixed-size list backed by the varargs array.
        this.dependencies = Arrays.asList(dependencies);
        return this;
    }

    @Override
    public void setConfigContext(String configContext) {
        this.configContext = configContext;
    }

    @Override
    public String getConfigContext() {
        return configContext;
    }

    private String getLanguageModelFolder(Map<String, String> initParams) {
        String languageModelFolder = initParams.get("languageModelFolder");
        // A missing "languageModelFolder" entry fails with a NullPointerException.
        Preconditions.checkNotNull(languageModelFolder, "Language model folder is not provided");
        if (configContext != null) {
            // Plain concatenation with no separator added, so the folder must already end with
            // "/".
            languageModelFolder += configContext + "/";
        }
        return languageModelFolder;
    }

    private String injectValuesToTfIdfUri(String languageModelFolder) {
        Map<String, Object> params = ImmutableMap.of("languageModelFolder", languageModelFolder);

        // Only ${languageModelFolder} is replaced, and any other ${...} placeholder stays in the
        // URI unchanged.
        return new StrSubstitutor(params).replace(tfidfUri);
    }
}
