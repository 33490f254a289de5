/*
 * Helpers for ensemble classification: building per-submodel score directories, writing a
 * document's label scores as JSON, reading them back as BigDecimal maps, choosing an ensemble
 * extraction processor from string params, and turning serialized submodel results into ClearTK
 * features. Score files hold one object, {"scores": {labelName: score}}, named after the
 * document's file name. saveLabelsScores writes them under workingDir/ensemble/extract.
 * loadSubModelLabelsScores reads the same shape from a submodel directory. generateFeatures
 * consumes the nested JSON that LocalEnsembleInitializer builds from those loaded scores.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.util;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.ensemble.document.EnsembleClassificationDocument;
import com.dorsadex.nlp.uima.workflow.ensemble.processor.classify.document.EnsembleClassificationExecutionDocumentProcessor;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.ModelType;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.invoke.MethodHandles;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.cleartk.ml.Feature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EnsembleUtils {

    /**
     * The document name is inserted whole, extension included, so a document with id
     * "in/report.txt" gets the file "report.txt.json".
     */
    public static final String SCORES_FILE_NAME_TEMPLATE = "%s.json";

    public static final String ENSEMBLE_DIR = "ensemble";
    public static final String EXTRACT_DIR = "extract";
    public static final String SUBMODELS_DIR = "submodels";
    public static final String MODEL_DIR = "model";

    /**
     * Sole top-level key in score files and in each submodel's serialized result; save, load,
     * generateFeatures and LocalEnsembleInitializer must all agree on it.
     */
    public static final String SCORES_KEY = "scores";

    private EnsembleUtils() {
    }

    /**
     * Nests the submodels under workingDir/ensemble/submodels, so workingDir "/w" and id "m1" give
     * /w/ensemble/submodels/m1/model/ensemble/extract.
     */
    public static Map<String, Path> getLocalExtractEnsembleSubModelsPaths(final String workingDir, final Collection<String> subModelsIds) {
        return getLocalEnsembleSubModelsPaths(Paths.get(workingDir, ENSEMBLE_DIR, SUBMODELS_DIR).toString(), subModelsIds);
    }

    /**
     * Uses workingDir itself as the parent, so "/w" and id "m1" give /w/m1/model/ensemble/extract.
     */
    public static Map<String, Path> getLocalTrainOrEvalEnsembleSubModelsPaths(final String workingDir, final Collection<String> subModelsIds) {
        return getLocalEnsembleSubModelsPaths(workingDir, subModelsIds);
    }

    /**
     * Keyed by id in a HashMap, so duplicate ids collapse into one entry and iteration order is
     * not the order of subModelsIds.
     */
    public static Map<String, Path> getLocalEnsembleSubModelsPaths(final String workingDir, final Collection<String> subModelsIds) {
        Map<String, Path> localEnsembleSubModelsPaths = new HashMap<>(subModelsIds.size());

        subModelsIds.forEach(
                subModelId -> localEnsembleSubModelsPaths.put(
                        subModelId,
                        Paths.get(workingDir, subModelId, MODEL_DIR, ENSEMBLE_DIR, EXTRACT_DIR)
                )
        );

        return localEnsembleSubModelsPaths;
    }

    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Reads the whole file at subModelPath/<docName>.json, parses it as an untyped map and takes
     * the "scores" entry.
     */
    public static Map<String, BigDecimal> loadSubModelLabelsScores(final Path subModelPath, final String docName) throws IOException {
        try (final Reader reader = Files.newBufferedReader(
                subModelPath.resolve(String.format(SCORES_FILE_NAME_TEMPLATE, docName)),
                StandardCharsets.UTF_8
        )) {
            final String json = IOUtils.toString(reader);
            final Map<String, Object> loaded = GsonUtils.GSON.fromJson(json, Map.class);

            @SuppressWarnings("unchecked")
            final Map<String, Double> scores = (Map<String, Double>) loaded.get(SCORES_KEY);

            final Map<String, BigDecimal> result = new HashMap<>();
            // Each number goes through its double value, so a stored 0.25 becomes
            // BigDecimal.valueOf(0.25), which is 0.25 with scale 2.
            scores.forEach((l, s) -> result.put(l, BigDecimal.valueOf(s.doubleValue())));
            return result;
        }
    }

    /**
     * Creates the output directory on first use, then writes one score file per document,
     * replacing any file left by an earlier run for the same name.
     */
    public static void saveLabelsScores(final Document document, final String workingDir) throws Exception {
        final Path outputPath = Paths.get(workingDir, ENSEMBLE_DIR, EXTRACT_DIR);
        if (!outputPath.toFile().exists()) {
            logger.info("Create output directories: {}", outputPath);
            Files.createDirectories(outputPath);
        }

        final Collection<Label> labels = document.findAll(Label.class)
                .stream()
                .sorted(Comparator.comparing(Label::getName))
                .collect(Collectors.toList());

        // Only the last path element of the id is kept, so documents with the same file name in
        // different folders write to the same score file.
        final String docName = FilenameUtils.getName(document.getId());
        final Path labelsScoresPath = outputPath.resolve(String.format(SCORES_FILE_NAME_TEMPLATE, docName));

        final Map<String, Object> result = new HashMap<>();
        final Map<String, BigDecimal> scores = new HashMap<>();
        result.put(SCORES_KEY, scores);
        // Labels sharing a name collapse to one entry; the last one put wins.
        labels.forEach(l -> scores.put(l.getName(), l.getScore()));
        final String json = GsonUtils.GSON.toJson(result);

        // TRUNCATE_EXISTING makes a shorter JSON fully replace an older, longer file instead of
        // leaving its trailing bytes.
        try (final Writer writer = Files.newBufferedWriter(
                labelsScoresPath,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.TRUNCATE_EXISTING
        )) {
            writer.write(json);
        }
    }

    /**
     * Both flags are read as String values, default to "false" when absent and are parsed
     * case-insensitively, so "TRUE" counts. Returns null unless at least one flag is set and the
     * model is a classification model, so callers must handle a null processor.
     */
    public static ExtractionDocumentProcessor getExtractionDocumentProcessor(
            final Hypermodel model,
            final String workingDir,
            final Map<String, Object> params
    ) {
        final boolean isEnsembleSubModel = Boolean.parseBoolean(
                (String) params.getOrDefault("partOfEnsemble", "false")
        );
        final boolean isEnsemblePrimaryModel = Boolean.parseBoolean(
                (String) params.getOrDefault("finalEnsembleModel", "false")
        );
        final boolean isEnsemble = isEnsemblePrimaryModel || isEnsembleSubModel;

        ExtractionDocumentProcessor processor = null;

        if(isEnsemble) {
            final ModelType modelType = model.getType();
            if (ModelType.CLASSIFICATION.equals(modelType)) {
                processor = new EnsembleClassificationExecutionDocumentProcessor(Paths.get(workingDir), params);
            }
        }

        return processor;
    }

    @SuppressWarnings("unchecked")
    public static List<Feature> generateFeatures(final EnsembleClassificationDocument document) throws IOException {
        final List<Feature> features = new ArrayList<>();

        final Map<String, String> subModelsResults = (Map<String, String>) JsonSerializationUtil.readObjectFromString(document.getContext().getSubModelsResults());

        subModelsResults.forEach((subModelId, result) -> {
            try {
                final Map<String, Object> extractionResults = (Map<String, Object>) JsonSerializationUtil.readObjectFromString(result);
                final Map<String, BigDecimal> scores = (Map<String, BigDecimal>) extractionResults.get(EnsembleUtils.SCORES_KEY);

                final List<Feature> subModelFeatures = new ArrayList<>(scores.size());

                scores.entrySet().stream()
                        .sorted(Comparator.comparing(Map.Entry::getKey))
                        .forEachOrdered(e -> subModelFeatures.add(new Feature(String.format("%s_%d", subModelId, subModelFeatures.size()), e.getValue())));

                features.addAll(subModelFeatures);
            } catch (IOException e) {
                // forEach's lambda cannot throw a checked IOException, so a parse failure is
                // rethrown wrapped and stops the whole loop.
                throw new SdkException(e);
            }
        });

        return features;
    }

}
