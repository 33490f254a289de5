/*
 * Writes the label scores of each document as the output of a classification sub-model. Documents
 * are parsed from inputDir and annotated with labels from evalMetaDataDir. For each document,
 * saveSubModelResults writes a JSON map of label name to score, wrapped in
 * ClassificationModelResult, to ensemble/extract under workingDir. Any error with one document is
 * logged and that document is skipped, so the base loop goes on.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataLabelAnnotator;
import com.dorsadex.vds.nlp.component.ClassificationModelResult;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Label;

import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes the label scores of each document as the results of a classification sub model within an ensemble.
 */
public class ClassificationEnsembleSubModelExecutionTask extends BaseEnsembleSubModelExecutionTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    @Override
    protected Iterator<Document> readAndPrepareDocuments() {
        // Uses the base class's empty parser configuration, so no field infos are passed when
        // parsing.
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(documentParser, inputDir, parserConfigurationData);

        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
        metaDataTagAnnotators.add(new AutoMLMetaDataLabelAnnotator(evalMetaDataDir));

        return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
    }

    @Override
    protected void saveSubModelResults(AutoMLDocument document) {
        try {
            Path outputPath = Paths.get(workingDir, PARAM_ENSEMBLE_SUB_MODEL_RESULT_PATH);
            // Checked for every document; Files.createDirectories also creates any missing
            // parents.
            if (!outputPath.toFile().exists()) {
                logger.info("Create output directories: {}", outputPath);
                Files.createDirectories(outputPath);
            }
            // getName drops the directory part, e.g. id "in/a/doc1.txt" gives "doc1.txt.json". Two
            // documents with the same file name in different folders write to the same path, and
            // the later one replaces the earlier.
            String docName = FilenameUtils.getName(document.getId());
            Path labelsScoresPath = outputPath.resolve(String.format("%s.json", docName));
            // For labels A 0.8 and B 0.2 this gives {A=0.8, B=0.2}. A repeated label name makes
            // toMap throw IllegalStateException, and a null score throws NullPointerException;
            // either one lands in the catch, and no file is written for that document.
            Map<String, Double> scores = document.findAll(Label.class).stream()
                    .collect(Collectors.toMap(Label::getName, label -> label.getScore().doubleValue()));
            // PrintWriter(File) creates or truncates the file, and try-with-resources closes it
            // even if the write throws.
            try (PrintWriter writer = new PrintWriter(labelsScoresPath.toFile())) {
                writer.println(GsonUtils.GSON.toJson(new ClassificationModelResult(scores)));
            }
        } catch (Exception e) {
            logger.error("Error saving results as a part of ensemble for document: {}.", document.getId(), e);
        }
    }

    /**
     * Overriding parameter narrows the return type, so chained calls keep this Descriptor type.
     */
    public static class Descriptor extends BaseEnsembleSubModelExecutionTask.Descriptor<ClassificationEnsembleSubModelExecutionTask> {
        public Descriptor() {
            super(ClassificationEnsembleSubModelExecutionTask.class);
        }

        @Override
        public ClassificationEnsembleSubModelExecutionTask.Descriptor parameter(String name, Object value) {
            return (ClassificationEnsembleSubModelExecutionTask.Descriptor) super.parameter(name, value);
        }
    }
}
