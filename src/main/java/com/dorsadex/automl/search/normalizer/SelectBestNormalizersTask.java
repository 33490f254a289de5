/*
 * Finds the best normalizers for each inherited field, one field at a time. The gold data records
 * matching the field code are gathered from all documents. A hypermodel, created by class name,
 * supplies the dimensions that set up a ParameterConverter. From that converter both the gold-data
 * analyzers and the candidate normalizers are resolved, by converting a parameter set that enables
 * every value of every variable. The analyzers run first; then BestNormalizersFinder picks the
 * normalizers. A statistics CSV and a JSON list of the chosen normalizers are written under
 * normalizers/<field code> in the inherited output directory.
 */
package com.dorsadex.automl.search.normalizer;

import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.dorsadex.automl.search.finder.BestNormalizersFinder;
import com.dorsadex.automl.search.text.analyzer.GoldDataAnalyzer;
import com.dorsadex.nlp.uima.api.hpo.model.Parameters;
import com.dorsadex.nlp.uima.api.hpo.model.Value;
import com.dorsadex.nlp.uima.api.parameter.sweeping.Dimension;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ExperimentConfig;
import com.dorsadex.nlp.uima.hyper.parameter.optimization.ParameterConverter;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.BaseHistoricalTask;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.DocumentGoldData;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SelectBestNormalizersTask extends BaseHistoricalTask {
    private static final Logger logger = LoggerFactory.getLogger(SelectBestNormalizersTask.class);

    private static final String BEST_NORMALIZERS_FILE = "best-normalizers.json";
    private static final String NORMALIZER_STATISTICS_FILE = "normalizer-statistics.csv";

    @Parameter("hyperModelClass")
    private String modelClassName;

    /**
     * The steps run in a fixed order for each field: the directory is created before the analyzers
     * are initialised with it and before any file is saved. The catch sits inside the lambda, so a
     * failure on one field is logged and the remaining fields are still processed.
     */
    protected void process(List<DocumentGoldData> documentGoldData) {
        fields.forEach(field -> {
            try {
                List<GoldData> filteredGoldData = filterFieldData(documentGoldData, field.getCode());

                Path normalizerOutputDir = outputDirPath.resolve("normalizers").resolve(field.getCode());
                Files.createDirectories(normalizerOutputDir);

                ParameterConverter converter = getParametersConverter(field);

                List<GoldDataAnalyzer> analyzers = getFieldAnalyzers(converter);
                analyzeGoldData(analyzers, filteredGoldData, normalizerOutputDir);

                List<Normalizer> fieldNormalizers = getFieldNormalizers(converter);
                BestNormalizersFinder bestNormalizersFinder = new BestNormalizersFinder();
                List<Normalizer> bestNormalizers = bestNormalizersFinder.find(fieldNormalizers, filteredGoldData);
                // A new finder is created for each field, and saveStatistics is called on that
                // same instance right after find.
                bestNormalizersFinder.saveStatistics(normalizerOutputDir.resolve(NORMALIZER_STATISTICS_FILE));
                saveBestNormalizers(bestNormalizers, normalizerOutputDir.resolve(BEST_NORMALIZERS_FILE));
            } catch (Exception e) {
                logger.error("Error while best normalizers search", e);
            }
        });
    }

    /**
     * Flattens the gold data of every document and keeps the entries whose name equals the field
     * code exactly, with case counting. Order follows the documents and then their entries. If
     * nothing matches, the result is an empty list, and the finder and analyzers still run on it.
     */
    private List<GoldData> filterFieldData(List<DocumentGoldData> documentGoldData, String fieldName) {
        return documentGoldData.stream()
                .flatMap(goldData -> goldData.getGoldData().stream())
                .filter(data -> data.getName().equals(fieldName))
                .collect(Collectors.toList());
    }

    /**
     * Each analyzer gets init with the field's output directory before execute, one analyzer after
     * another in list order.
     */
    private void analyzeGoldData(List<GoldDataAnalyzer> analyzers, List<GoldData> filteredGoldData, Path normalizerOutputDir) {
        analyzers.forEach(analyzer -> {
            analyzer.init(normalizerOutputDir);
            analyzer.execute(filteredGoldData);
        });
    }

    /**
     * An empty selection writes no file at all. A write IOException is only logged, so process
     * goes on to the next field as if the save had worked.
     */
    private void saveBestNormalizers(List<Normalizer> normalizers, Path outputPath) {
        if (!normalizers.isEmpty()) {
            try {
                JsonSerializationUtil.writeObject(outputPath.toFile(), normalizers);
            } catch (IOException e) {
                logger.error("Error while saving best normalizers", e);
            }
        }
    }

    /**
     * Loads modelClassName by reflection, which needs a public no-argument constructor. A fresh
     * hypermodel is built on each call. Its dimensions come from parameters scoped to this single
     * field (see getParams). Reflection failures propagate to the per-field catch in process.
     */
    private ParameterConverter getParametersConverter(FieldInfo fieldInfo) throws Exception {
        ParameterConverter converter = new ParameterConverter();

        Hypermodel hypermodel = (Hypermodel) Class.forName(modelClassName).getConstructor().newInstance();
        ListMultimap<String, Dimension> dimensions = hypermodel.getConfigurationsProvider(getParams(fieldInfo))
                .getDimensions();

        converter.init(dimensions);
        return converter;
    }

    private List<GoldDataAnalyzer> getFieldAnalyzers(ParameterConverter converter) {
        // The component list is stored under the "goldDataAnalyzers" key of the converted
        // experiment parameters.
        Object analyzers = getComponentsFromParameters(converter, "goldDataAnalyzers");
        return castGoldDataAnalyzers(analyzers);
    }

    private List<Normalizer> getFieldNormalizers(ParameterConverter converter) {
        Object normalizers = getComponentsFromParameters(converter, "normalizers");
        return castNormalizers(normalizers);
    }

    /**
     * Builds one Value for every index from 0 to getMax inclusive of each variable; a variable
     * with max 2 yields values 0, 1 and 2. The converted ExperimentConfig is then looked up by
     * componentName. When the key is absent, get returns null, and the cast helpers turn that into
     * an empty list.
     */
    private Object getComponentsFromParameters(ParameterConverter converter, String componentName) {
        List<Value> values = converter.getVariables().values().stream()
                .flatMap(variable -> IntStream.range(0, variable.getMax() + 1).mapToObj(value -> new Value(variable, value)))
                .collect(Collectors.toList());
        Parameters parameters = new Parameters(values);

        ExperimentConfig experimentConfig = converter.convert(parameters);
        return experimentConfig.getParameters().get(componentName);
    }

    /**
     * A single Normalizer is wrapped in a new mutable list. A List is returned as it is, with an
     * unchecked cast, so its elements are not checked here. Any other value, null included, gives
     * an immutable empty list.
     */
    private List<Normalizer> castNormalizers(Object normalizers) {
        if (normalizers instanceof Normalizer) {
            return Lists.newArrayList((Normalizer) normalizers);
        }

        if (normalizers instanceof List) {
            return (List<Normalizer>) normalizers;
        }

        return Collections.emptyList();
    }

    /**
     * The rules match castNormalizers: a single analyzer is wrapped, a List is returned unchecked,
     * and anything else becomes an immutable empty list.
     */
    private List<GoldDataAnalyzer> castGoldDataAnalyzers(Object analyzers) {
        if (analyzers instanceof GoldDataAnalyzer) {
            return Lists.newArrayList((GoldDataAnalyzer) analyzers);
        }

        if (analyzers instanceof List) {
            return (List<GoldDataAnalyzer>) analyzers;
        }

        return Collections.emptyList();
    }

    /**
     * The keys passed here are the hyperModelClass name and a JSON array holding only this field.
     * This is what keeps the hypermodel's dimensions limited to the current field.
     */
    private Map<String, Object> getParams(FieldInfo fieldInfo) {
        Map<String, Object> params = new HashMap<>();
        params.put("hyperModelClass", modelClassName);
        params.put("fields", FieldInfoJsonUtils.toJson(Lists.newArrayList(fieldInfo)));

        return params;
    }

    /**
     * A builder for the task. parameter is overridden to return this subtype so calls can be
     * chained. modelClassName writes to the same "hyperModelClass" key that the annotated field
     * reads.
     */
    public static class Descriptor extends BaseHistoricalTask.Descriptor<SelectBestNormalizersTask> {

        public Descriptor() {
            super(SelectBestNormalizersTask.class);
        }

        @Override
        public SelectBestNormalizersTask.Descriptor parameter(String name, Object value) {
            return (SelectBestNormalizersTask.Descriptor) super.parameter(name, value);
        }

        public SelectBestNormalizersTask.Descriptor modelClassName(String modelClassName) {
            return parameter("hyperModelClass", modelClassName);
        }

    }
}
