/*
 * Template for tasks that write per-document results of one ensemble sub-model. Fields are bound
 * to parameter names through @Parameter, and the nested Descriptor sets values under those same
 * names. init registers resourcesDir in ComponentContext and prepares an empty parser
 * configuration. execute then takes documents from the subclass's readAndPrepareDocuments,
 * switches each one to read-only with gold elements shown, and passes it to saveSubModelResults.
 */
package com.dorsadex.nlp.uima.workflow.ensemble.task;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.lang.invoke.MethodHandles;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseEnsembleSubModelExecutionTask extends BaseTask {
    protected static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

    private static final String PARAM_INPUT_DIR = "inputDir";
    private static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";
    private static final String PARAM_RESOURCES_DIR = "resourcesDir";

    /**
     * Relative path under workingDir for per-document output, e.g. workingDir "/w" gives
     * "/w/ensemble/extract".
     */
    public static final String PARAM_ENSEMBLE_SUB_MODEL_RESULT_PATH = "ensemble/extract";

    @Parameter("autoMLDocumentParser")
    protected AutoMLDocumentParser documentParser;

    @Parameter(PARAM_INPUT_DIR)
    protected String inputDir;

    @Parameter("workingDir")
    protected String workingDir;

    @Parameter(PARAM_EVAL_META_DATA_DIR)
    protected String evalMetaDataDir;

    @Parameter(PARAM_RESOURCES_DIR)
    protected String resourcesDir;

    /**
     * Stays null until init runs, so init must come before readAndPrepareDocuments. It is used
     * only to read the input documents.
     */
    protected DocumentParserConfigurationData parserConfigurationData;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // Optional: when it is absent, no resourcesPath is set here.
        if (resourcesDir != null) {
            ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
        }

        parserConfigurationData = DocumentParserConfigurationData.emptyConfiguration();
    }

    @Override
    public void execute() {
        // Any exception ends the whole loop and is logged and rethrown, so the remaining documents
        // are skipped and the task itself fails.
        try {
            Iterator<Document> documents = readAndPrepareDocuments();
            while (documents.hasNext()) {
                // The cast assumes the iterator yields AutoMLDocument; any other type throws
                // ClassCastException and ends the loop.
                AutoMLDocument document = (AutoMLDocument) documents.next();
                document.getMode().readOnly(true).showGoldElements(true);
                saveSubModelResults(document);
            }
        } catch (Exception e) {
            logger.error("Failed to extract by ensemble submodel.", e);
            throw new IllegalStateException("Failed to extract by ensemble submodel.", e);
        }
    }

    /**
     * Called once per execute; the returned iterator is consumed to its end.
     */
    protected abstract Iterator<Document> readAndPrepareDocuments();

    /**
     * Called once per document, in iteration order. Both subclasses here catch their own errors,
     * so one bad document does not stop the loop.
     */
    protected abstract void saveSubModelResults(AutoMLDocument document);

    /**
     * Infers the Descriptor's type parameter from the class literal.
     */
    public static <T extends BaseEnsembleSubModelExecutionTask> Descriptor<T> descriptor(Class<T> type) {
        return new Descriptor<>(type);
    }

    public static class Descriptor<T extends BaseEnsembleSubModelExecutionTask> extends TaskDescriptor<T> {

        public Descriptor(Class<T> taskClass) {
            super(taskClass);
        }

        public Descriptor<T> inputDir(String inputDir) {
            return (Descriptor<T>) parameter(PARAM_INPUT_DIR, inputDir);
        }

        public Descriptor<T> evalMetaDataDir(String setEvalMetaDataDir) {
            return (Descriptor<T>) parameter(PARAM_EVAL_META_DATA_DIR, setEvalMetaDataDir);
        }

        public Descriptor<T> documentParser(AutoMLDocumentParser documentParser) {
            return (Descriptor<T>) parameter("autoMLDocumentParser", documentParser);
        }

        public Descriptor<T> workingDir(String workingDir) {
            return (Descriptor<T>) parameter("workingDir", workingDir);
        }

        public Descriptor<T> resourcesDir(String resourcesDir) {
            return (Descriptor<T>) parameter(PARAM_RESOURCES_DIR, resourcesDir);
        }

    }

}
