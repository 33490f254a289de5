/*
 * Writes the extraction results of an information-extraction sub-model in an ensemble. init builds
 * a DocumentGeneratorResultTransformer from the document parser and a configuration holding the
 * fields list. Documents are parsed from inputDir with the base's empty configuration and
 * annotated with tags for every field code from evalMetaDataDir. Each document's transformer
 * output is then written unchanged to a .json file under workingDir's ensemble/extract. Errors
 * with one document are logged and skipped.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.task.extract.DocumentGeneratorResultTransformer;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataTagAnnotator;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.PrintWriter;
import java.lang.invoke.MethodHandles;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IeEnsembleSubModelTrainResultTask extends BaseEnsembleSubModelExecutionTask {
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    /**
     * Null until init runs, so saveSubModelResults depends on init having been called first.
     */
    private DocumentGeneratorResultTransformer resultTransformer;

    /**
     * Used twice: as the field infos in the transformer's parser configuration, and as the source
     * of the field codes for the tag annotator.
     */
    @Parameter("fields")
    protected List<FieldInfo> fields;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // This configuration, with field infos, goes only to the transformer. Input documents are
        // still parsed with the base's empty parserConfigurationData.
        DocumentParserConfigurationData parserConfiguration = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields)
                .build();
        resultTransformer = new DocumentGeneratorResultTransformer(documentParser, parserConfiguration);
    }

    @Override
    protected Iterator<Document> readAndPrepareDocuments() {
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(documentParser, inputDir, parserConfigurationData);

        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
        // Every field code from the fields list is passed, so tags are annotated for every
        // configured field.
        metaDataTagAnnotators.add(new AutoMLMetaDataTagAnnotator(FieldInfoUtils.getAllFieldCodes(fields), evalMetaDataDir));

        return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
    }

    @Override
    protected void saveSubModelResults(AutoMLDocument document) {
        try {
            Path outputPath = Paths.get(workingDir, PARAM_ENSEMBLE_SUB_MODEL_RESULT_PATH);
            // Runs before the directory check; if the transform throws, nothing is created or
            // written for this document.
            String rawResultsContent = resultTransformer.process(document);
            if (!outputPath.toFile().exists()) {
                logger.info("Create output directories: {}", outputPath);
                Files.createDirectories(outputPath);
            }
            // The name is the id's file name plus ".json", e.g. "in/doc7.xml" gives
            // "doc7.xml.json", so ids with the same file name overwrite each other.
            String docName = FilenameUtils.getName(document.getId());
            Path labelsScoresPath = outputPath.resolve(String.format("%s.json", docName));
            try (PrintWriter writer = new PrintWriter(labelsScoresPath.toFile())) {
                writer.println(rawResultsContent);
            }
        } catch (Exception e) {
            logger.error("Error saving results as a part of ensemble for document: {}.", document.getId(), e);
        }
    }

    public static class Descriptor extends BaseEnsembleSubModelExecutionTask.Descriptor<IeEnsembleSubModelTrainResultTask> {
        public Descriptor() {
            super(IeEnsembleSubModelTrainResultTask.class);
        }

        @Override
        public IeEnsembleSubModelTrainResultTask.Descriptor parameter(String name, Object value) {
            return (IeEnsembleSubModelTrainResultTask.Descriptor) super.parameter(name, value);
        }

        public IeEnsembleSubModelTrainResultTask.Descriptor fields(List<FieldInfo> fields) {
            return parameter("fields", fields);
        }
    }
}
