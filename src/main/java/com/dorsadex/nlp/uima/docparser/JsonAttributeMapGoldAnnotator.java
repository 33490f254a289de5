/*
 * Takes a gold label from the JSON source, normalizes it and stores it in two places: as the text
 * of a "goldView" view, and as a ClassifiedGoldDocument in the gold-data CAS. process reads the
 * initial view's text first, then calls getGoldValue, then addGoldDataToCas. Subclasses replace
 * only getGoldValue to change where the label comes from, and they keep the normalization and
 * storage.
 */
package com.dorsadex.nlp.uima.docparser;

import com.dorsadex.nlp.uima.types.ClassifiedGoldDocument;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class JsonAttributeMapGoldAnnotator extends JCasAnnotator_ImplBase {

    /**
     * When no value is configured, the label is looked up under the key "goldValue".
     */
    protected static final String PARAM_GOLD_COLUMN = "goldColumn";
    @ConfigurationParameter(name = PARAM_GOLD_COLUMN, mandatory = false, defaultValue = "goldValue")
    protected String goldColumn;

    protected static final String PARAM_LOWER_CASE = "lowerCase";
    @ConfigurationParameter(name = PARAM_LOWER_CASE, mandatory = false, defaultValue = "false")
    protected boolean lowerCase;

    /**
     * The JSON parsing and the blank-value fallback are delegated to this extractor.
     */
    protected JsonAttributeMapGoldValueExtractor goldValueExtractor = new JsonAttributeMapGoldValueExtractor();

    public static AnalysisEngineDescription getDescription(String goldColumn, boolean lowerCase) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(JsonAttributeMapGoldAnnotator.class, PARAM_GOLD_COLUMN, goldColumn, PARAM_LOWER_CASE, lowerCase);
    }

    @Override
    public void process(JCas cas) throws AnalysisEngineProcessException {
        // Passing true creates the initial view if it is absent. The length of its text sets the
        // span of the gold annotation.
        JCas originalView = JCasUtil.getView(cas, "_InitialView", true);
        String documentText = originalView.getDocumentText();
        String goldValue = getGoldValue(cas);
        addGoldDataToCas(cas, documentText, goldValue);
    }

    protected String getGoldValue(JCas cas) throws AnalysisEngineProcessException {
        String json = ReaderUtils.getDocumentText(cas);
        return goldValueExtractor.getGoldValue(json, goldColumn);
    }

    protected void addGoldDataToCas(JCas cas, String documentText, String goldValue) {
        // The value is trimmed before lower-casing, so "  Positive " becomes "positive" when
        // lowerCase is set.
        goldValue = goldValue.trim();
        if (lowerCase) {
            goldValue = goldValue.toLowerCase();
        }

        // Set goldView document text
        JCas targetView = JCasUtil.getView(cas, "goldView", true);
        targetView.setDocumentText(goldValue);

        // Add gold data annotation
        JCas goldDataCas = DocumentParserUtils.getGoldDataCas(cas);
        // The annotation covers the whole initial-view text, from offset 0 to its length, but it
        // is indexed in the gold-data CAS. The score is fixed at 1.0.
        ClassifiedGoldDocument goldAnnotation = new ClassifiedGoldDocument(goldDataCas,
                0, documentText.length());
        goldAnnotation.setCategory(goldValue);
        goldAnnotation.setScore(1.0);
        goldAnnotation.addToIndexes();
    }
}
