/*
 * Runs one ensemble sub-model over a directory of documents and stores each document's label
 * scores under workingDir for later ensemble steps. init optionally publishes resourcesDir into
 * the shared ComponentContext. execute pulls documents from an iterator that parses inputDir with
 * documentParser and also carries a metadata label annotator reading evalMetaDataDir. Each
 * document is set to read-only with gold elements shown and then passed to
 * EnsembleUtils.saveLabelsScores. A failure on a single document is logged and skipped, while a
 * failure in reading or iterating stops the task.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.ensemble.util.EnsembleUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataLabelAnnotator;
import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.statistics.AutoMLDocumentIterator;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Task used for Ensemble SubModel execution; saves the label scores of the parsed documents
 */
public class EnsembleSubModelExecutionTask extends BaseProcessTask {

    /**
     * lookupClass resolves to this class, so log lines are attributed to it.
     */
    private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_INPUT_DIR = "inputDir";
    private static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";
    private static final String PARAM_RESOURCES_DIR = "resourcesDir";

    @Parameter("documentParser")
    private AutoMLDocumentParser documentParser;
    @Parameter(PARAM_INPUT_DIR)
    private String inputDir;
    @Parameter("workingDir")
    private String workingDir;
    @Parameter(PARAM_EVAL_META_DATA_DIR)
    private String evalMetaDataDir;
    @Parameter(PARAM_RESOURCES_DIR)
    private String resourcesDir;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // ComponentContext is a process-wide singleton; when resourcesDir is null, resourcesPath
        // is left untouched.
        if (resourcesDir != null)
            ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
    }

    /**
     * Errors during reading or iteration end the loop, are logged and are rethrown so the task fails.
     * Errors on a single document are logged in saveDocumentLabelScores and the loop continues.
     */
    public void execute() {
        try {
            Iterator<Document> documents = readAndPrepareDocuments();
            while (documents.hasNext()) {
                // The iterator must yield AutoMLDocument instances; any other type fails here and
                // the whole task fails.
                AutoMLDocument document = (AutoMLDocument) documents.next();
                // A new mode replaces any existing one on every document before its scores are
                // saved.
                document.setMode(new DocumentMode().readOnly(true).showGoldElements(true));
                saveDocumentLabelScores(document);
            }
        } catch (Exception e) {
            logger.error("Failed to extract by ensemble submodel.", e);
            // Rethrown as IllegalStateException, so callers see an unchecked failure with the
            // original cause attached.
            throw new IllegalStateException("Failed to extract by ensemble submodel.", e);
        }
    }

    private Iterator<Document> readAndPrepareDocuments() {
        // Parsing uses an empty configuration, so the parser gets no extra options.
        DocumentParserConfigurationData parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
        AutoMLDocumentParserIterator parserIterator = new AutoMLDocumentParserIterator(documentParser, inputDir, parserConfigurationData);
        List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();

        // The list holds only the metadata label annotator, which is handed with the parser
        // iterator to AutoMLDocumentIterator.
        metaDataTagAnnotators.add(new AutoMLMetaDataLabelAnnotator(evalMetaDataDir));
        return new AutoMLDocumentIterator(parserIterator, metaDataTagAnnotators);
    }

    private void saveDocumentLabelScores(AutoMLDocument document) {
        try {
            EnsembleUtils.saveLabelsScores(document, workingDir);
        } catch (Exception e) {
            // The exception is the last argument, so SLF4J fills the single placeholder with the
            // id and still logs the stack trace.
            logger.error("Error extracting by ensemble submodel for document: {}.", document.getId(), e);
        }
    }

    /**
     * Descriptor for the {@link EnsembleSubModelExecutionTask} task.
     */
    public static class Descriptor extends TaskDescriptor<EnsembleSubModelExecutionTask> {

        /**
         * The setters for inputDir, evalMetaDataDir, documentParser and workingDir feed the
         * parameters execute reads, while resourcesDir may be left unset.
         */
        public Descriptor() {
            super(EnsembleSubModelExecutionTask.class);
        }

        public Descriptor inputDir(String inputDir) {
            return (Descriptor) parameter(PARAM_INPUT_DIR, inputDir);
        }

        public Descriptor evalMetaDataDir(String setEvalMetaDataDir) {
            return (Descriptor) parameter(PARAM_EVAL_META_DATA_DIR, setEvalMetaDataDir);
        }

        public Descriptor documentParser(AutoMLDocumentParser documentParser) {
            return (Descriptor) parameter("documentParser", documentParser);
        }

        public Descriptor workingDir(String workingDir) {
            return (Descriptor) parameter("workingDir", workingDir);
        }

        public Descriptor resourcesDir(String resourcesDir) {
            return (Descriptor) parameter(PARAM_RESOURCES_DIR, resourcesDir);
        }
    }
}
