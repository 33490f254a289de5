/*
 * Runs a list of meta data handlers over each document, and each handler writes its annotations as
 * JSON under one shared output folder. The handler list travels through the descriptor as a JSON
 * string and is rebuilt in initialize. The folder comes from a parameter or, failing that, from a
 * system property, and process passes it to every handler in list order.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.task.meta.handler.AnnotationMetaDataHandler;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes annotation meta data of each document to the meta data folder using the configured handlers
 *
 * @see JCasAnnotator_ImplBase
 */
public class MetaDataWriteAnnotator extends JCasAnnotator_ImplBase {
    /**
     * Name of the optional output folder parameter; when it is unset, initialize falls back to
     * getMetaDataPath.
     */
    public static final String PARAM_META_DATA_OUTPUT_DIR = "metaDataOutputDir";
    public static final String PARAM_HANDLERS = "hanglersConfiguraion";
    public static final String LOCAL_META_DATA_PATH = "LOCAL_META_DATA_PATH";
    private static final Logger logger = LoggerFactory.getLogger(MetaDataWriteAnnotator.class);
    @ConfigurationParameter(name = PARAM_META_DATA_OUTPUT_DIR, mandatory = false)
    private String metaDataFolder;
    @ConfigurationParameter(name = PARAM_HANDLERS, mandatory = false)
    private String hanglersConfiguraion;
    /**
     * Rebuilt in initialize and left empty when the handler parameter is absent, in which case
     * process writes nothing.
     */
    private List<AnnotationMetaDataHandler> handlers;

    public static AnalysisEngineDescription getDescription(
            String metaDataFolder, List<AnnotationMetaDataHandler> handlers
    ) throws ResourceInitializationException {
        try {
            // The handlers are serialized to a JSON string so they can be carried as a plain
            // String configuration parameter; initialize reverses this.
            return getDescription(metaDataFolder, JsonSerializationUtil.writeObjectToString(new ArrayList<>(handlers)));
        } catch (IOException e) {
            throw new ResourceInitializationException(e);
        }
    }

    public static AnalysisEngineDescription getDescription(
            String metaDataFolder, String handlers
    ) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                MetaDataWriteAnnotator.class,
                PARAM_META_DATA_OUTPUT_DIR, metaDataFolder,
                PARAM_HANDLERS, handlers
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        handlers = new ArrayList<>();
        if (hanglersConfiguraion != null) {
            try {
                // The string must deserialize to a List, and process calls its elements as
                // handlers in their serialized order.
                handlers.addAll((List) JsonSerializationUtil.readObjectFromString(hanglersConfiguraion));
            } catch (IOException e) {
                throw new ResourceInitializationException(e);
            }
        }
        // An explicit parameter wins over the system property; if both are missing, the folder
        // stays null.
        if (metaDataFolder == null) {
            metaDataFolder = getMetaDataPath();
        }
    }

    /**
     * Executes annotator
     *
     * @param jCas JCas instance
     * @throws AnalysisEngineProcessException throws exception if the document name cannot be obtained
     */
    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            // With no folder configured, documents pass through without any output.
            if (metaDataFolder != null) {
                Path output = Paths.get(metaDataFolder);
                // Every handler gets the same root path and writes to its own subfolder; an
                // exception from one skips the remaining handlers for this document.
                handlers.forEach(handler -> handler.log(jCas, output));
            }
        } catch (Exception e) {
            // Logs the document name to identify the failing document, then rethrows the exception
            // to the pipeline.
            logger.error(DocumentUtils.getDocumentName(jCas), e);
            throw e;
        }
    }

    protected String getMetaDataPath() {
        return System.getProperty(LOCAL_META_DATA_PATH);
    }
}
