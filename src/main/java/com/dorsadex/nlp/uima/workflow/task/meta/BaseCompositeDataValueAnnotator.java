/*
 * UIMA annotator that fills in the value of each ModelResultChunk in a named view, taking the
 * chunk's own covered text when no value was set. process selects the chunks, skips those outside
 * the document text, and hands each one to processDataValue, which subclasses may override.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.types.ModelResultChunk;
import com.dorsadex.nlp.uima.util.DocumentUtils;

import java.util.Collection;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseCompositeDataValueAnnotator extends JCasAnnotator_ImplBase {

    private static final Logger logger = LoggerFactory.getLogger(BaseCompositeDataValueAnnotator.class);

    /**
     * Defaults to evalResult when not configured.
     */
    @ConfigurationParameter(name = "viewName", defaultValue = "evalResult", description = "view name")
    private String viewName;

    public static AnalysisEngineDescription getDescription(String viewName) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(BaseCompositeDataValueAnnotator.class,
                "viewName", viewName);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Passes false, so the view is looked up but not created.
        JCas view = JCasUtil.getView(jCas, viewName, false);
        Collection<ModelResultChunk> chunks = JCasUtil.select(view, ModelResultChunk.class);
        try {
            String documentText = view.getDocumentText();
            // Only chunks with begin >= 0 and end at most the text length are processed.
            // With text length 10, a chunk ending at 10 is processed.
            chunks.stream().filter(c -> c.getEnd() <= documentText.length())
                    .filter(c -> c.getBegin() >= 0)
                    .forEach(this::processDataValue);
        } catch (Exception e) {
            // A failure is logged with the document name and rethrown, so one bad chunk stops
            // processing of the rest of that document.
            logger.error("Failed to process ModelResultChunk on doc: {}", DocumentUtils.getDocumentName(jCas), e);
            throw new AnalysisEngineProcessException(e);
        }
    }

    protected void processDataValue(ModelResultChunk modelResultChunk) {
        // Blank covers null, empty and whitespace-only values; a chunk that already has a
        // non-blank value keeps it. Example: value "" over covered text "  12 mg " becomes "12
        // mg".
        if (StringUtils.isBlank(modelResultChunk.getValue())) {
            String value = modelResultChunk.getCoveredText().trim();
            modelResultChunk.setValue(value);
        }
    }
}
