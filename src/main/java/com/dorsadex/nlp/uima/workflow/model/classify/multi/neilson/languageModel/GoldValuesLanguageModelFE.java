/*
 * Base for feature extractors whose language model is a plain text file of gold values, one per
 * line, at languageModelFolder/configContext/gold_values.txt. init reads that file into the
 * keywords set that subclasses use. setConfigContext must be called before init, getOutputPath or
 * isAlreadyTrained, because all three build the path from it, and Paths.get throws on a null
 * context. getSubflowComposer supplies the workflow step that writes the file, and
 * isAlreadyTrained reports whether a file already exists at that path.
 */
package com.dorsadex.nlp.uima.workflow.model.classify.multi.neilson.languageModel;

import com.dorsadex.nlp.uima.workflow.composer.ISubWorkflowComposer;
import com.dorsadex.nlp.uima.workflow.languageModel.ILanguageModelFE;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.uima.jcas.tcas.Annotation;

public abstract class GoldValuesLanguageModelFE<T extends Annotation> extends BaseFeatureExtractor<T> implements ILanguageModelFE<T> {
    public static final String GOLD_VALUES_FILE_NAME = "gold_values.txt";
    public static final String DEFAULT_LANGUAGE_MODEL_CODE = "gold_values";

    /**
     * Starts empty so getDependencies returns a list even when setDependencies was never called.
     */
    private List<String> dependencies = new ArrayList<>();
    private String configContext;

    /**
     * Null until init runs; duplicate lines merge, and readAllLines keeps empty lines, so an empty
     * string can become a keyword.
     */
    protected Set<String> keywords;

    public GoldValuesLanguageModelFE(String featureName) {
        super(featureName);
    }

    @Override
    public void init(Map<String, String> params) throws FeatureExtractorInitializationException {
        super.init(params);

        // Without an explicit folder, one is derived from modelFolder and written back into the
        // caller's map, so the map must be mutable.
        if (!params.containsKey("languageModelFolder")) {
            addLanguageModelParamForProduction(params);
        }

        Path lmFile = Paths.get(params.get("languageModelFolder"), configContext, GOLD_VALUES_FILE_NAME);

        try {
            // readAllLines decodes as UTF-8; a missing or unreadable file surfaces as
            // FeatureExtractorInitializationException.
            List<String> values = Files.readAllLines(lmFile);
            keywords = new HashSet<>(values);
        } catch (IOException e) {
            throw new FeatureExtractorInitializationException(e);
        }
    }

    @Override
    public String getLanguageModelCode() {
        return DEFAULT_LANGUAGE_MODEL_CODE;
    }

    @Override
    public ISubWorkflowComposer getSubflowComposer() {
        return new GoldValuesSubComposer();
    }

    @Override
    public ILanguageModelFE<T> setDependencies(String... dependencies) {
        // Arrays.asList returns a fixed-size list backed by the varargs array, so the stored list
        // cannot grow or shrink.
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

    @Override
    public boolean isAlreadyTrained(String languageModelFolder) {
        return Files.exists(getOutputPath(languageModelFolder));
    }

    @Override
    public Path getOutputPath(String languageModelFolder) {
        return Paths.get(languageModelFolder, configContext, GOLD_VALUES_FILE_NAME);
    }

    /**
     * Example: modelFolder "/data/models/run1" gives "/data/models/languageModel/", a sibling of
     * the model folder with a trailing slash.
     */
    private void addLanguageModelParamForProduction(Map<String, String> initParams) {
        Path lmPath = Paths.get(initParams.get("modelFolder"))
                .getParent()
                .resolve("languageModel");
        initParams.put("languageModelFolder", lmPath.toString() + "/");
    }
}
