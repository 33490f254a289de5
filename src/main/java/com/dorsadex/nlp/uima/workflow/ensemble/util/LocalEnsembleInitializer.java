/*
 * Prepares the ensemble inputs for a local run and stores them in a document's CAS. Builder
 * settings are copied once at construction. initialize() then resolves each submodel's score
 * directory, but only for the primary model, and must be called before initCas or
 * getSubModelsResults, which need that path map. For each document, initCas records both ensemble
 * flags as views. For the primary model it also adds a view holding every submodel's scores for
 * that document as nested JSON.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.util;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.uima.cas.CASException;
import org.apache.uima.jcas.JCas;

public class LocalEnsembleInitializer {

    private String inputDir;

    private boolean isEnsembleSubModel;
    private boolean isEnsemblePrimaryModel;
    private boolean isExecution;

    private Collection<String> ensembleSubModelsIds;
    private Map<String, Path> localEnsembleSubModelsPaths;

    private LocalEnsembleInitializer(final Builder builder) {
        this.inputDir = builder.inputDir;
        this.isEnsembleSubModel = builder.isEnsembleSubModel;
        this.isEnsemblePrimaryModel = builder.isEnsemblePrimaryModel;
        this.isExecution = builder.isExecution;
        this.ensembleSubModelsIds = builder.ensembleSubModelsIds;
    }

    /**
     * Leaves the path map null for a non-primary model. Execution uses the layout under
     * inputDir/ensemble/submodels; training and evaluation look for submodels directly under
     * inputDir.
     */
    public void initialize() {
        if(!isEnsemblePrimaryModel) {
            return;
        }

        if (isExecution) {
            localEnsembleSubModelsPaths = EnsembleUtils.getLocalExtractEnsembleSubModelsPaths(inputDir, ensembleSubModelsIds);
        }
        else { // isTrain or isEvaluation
            localEnsembleSubModelsPaths = EnsembleUtils.getLocalTrainOrEvalEnsembleSubModelsPaths(inputDir, ensembleSubModelsIds);
        }
    }

    /**
     * Each call adds new named views, so it is meant to run once per CAS. The view names match the
     * param keys EnsembleUtils.getExtractionDocumentProcessor reads.
     */
    public void initCas(final JCas jCas, final Path docPath) throws CASException, IOException {
        setEnsembleSubModel(jCas);
        setEnsemblePrimaryModel(jCas);

        if (isEnsemblePrimaryModel) {
            setEnsembleSubModelsSource(jCas, docPath.toFile().getName());
        }
    }

    /**
     * Returns null for a non-primary model; otherwise it gives the same JSON that initCas puts
     * into the source view.
     */
    public String getSubModelsResults(final Path docPath) throws IOException {
        if(!isEnsemblePrimaryModel) {
            return null;
        }

        return getEnsembleSubModelsResults(docPath.getFileName().toString());
    }

    private void setEnsembleSubModel(final JCas jCas) throws CASException {
        createKeyValueView(jCas, "partOfEnsemble", String.valueOf(isEnsembleSubModel));
    }

    private void setEnsemblePrimaryModel(final JCas jCas) throws CASException {
        createKeyValueView(jCas, "finalEnsembleModel", String.valueOf(isEnsemblePrimaryModel));
    }

    private void setEnsembleSubModelsSource(final JCas jCas, final String docName) throws CASException, IOException {
        final JCas sourceView = jCas.createView("ensembleSubModelsSource");
        sourceView.setDocumentText(getEnsembleSubModelsResults(docName));
    }

    /**
     * Each submodel's {"scores": ...} is serialized to a string before the outer map is
     * serialized, giving for example {"m1": "{\"scores\":{\"a\":0.7}}"}. This double encoding is
     * what EnsembleUtils.generateFeatures undoes. A missing score file for any submodel aborts the
     * whole document.
     */
    private String getEnsembleSubModelsResults(final String docName) throws IOException {
        final Map<String, Object> source = new HashMap<>(localEnsembleSubModelsPaths.size());

        localEnsembleSubModelsPaths.forEach((subModelId, subModelPath) -> {
            try {
                final Map<String, Object> result = new HashMap<>();
                result.put(
                        EnsembleUtils.SCORES_KEY,
                        EnsembleUtils.loadSubModelLabelsScores(subModelPath, docName)
                );
                source.put(subModelId, JsonSerializationUtil.writeObjectToString(result));
            } catch (IOException e) {
                throw new SdkException(e);
            }
        });

        return JsonSerializationUtil.writeObjectToString(source);
    }

    /**
     * The key names the view and the value becomes its entire document text, so a flag is stored
     * as the text "true" or "false".
     */
    private static void createKeyValueView(final JCas jCas, final String key, final String value) throws CASException {
        final JCas view = jCas.createView(key);
        view.setDocumentText(value);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Unset fields stay false or null; a primary model needs inputDir and ensembleSubModelsIds
     * set, or initialize() will pass nulls on to the path helpers.
     */
    public static class Builder {

        private String inputDir;

        private boolean isEnsembleSubModel;
        private boolean isEnsemblePrimaryModel;
        private boolean isExecution;

        private Collection<String> ensembleSubModelsIds;

        public Builder inputDir(final String inputDir) {
            this.inputDir = inputDir;
            return this;
        }

        public Builder isEnsembleSubModel(final boolean isEnsembleSubModel) {
            this.isEnsembleSubModel = isEnsembleSubModel;
            return this;
        }

        public Builder isEnsemblePrimaryModel(final boolean isEnsemblePrimaryModel) {
            this.isEnsemblePrimaryModel = isEnsemblePrimaryModel;
            return this;
        }

        public Builder isExecution(final boolean isExtract) {
            this.isExecution = isExtract;
            return this;
        }

        public Builder ensembleSubModelsIds(final Collection<String> ensembleSubModelsIds) {
            this.ensembleSubModelsIds = ensembleSubModelsIds;
            return this;
        }

        public LocalEnsembleInitializer build() {
            return new LocalEnsembleInitializer(this);
        }

    }

}
