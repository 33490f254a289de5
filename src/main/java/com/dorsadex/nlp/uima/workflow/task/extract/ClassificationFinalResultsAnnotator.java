/*
 * Turns the one classification result in a source view into a JSON summary in a target view.
 * process reads the single ClassifiedDocument from the source view and puts its category, score
 * and estimated accuracy into a map. It adds the text of a "pageNumber" view when that view has
 * text, then adds a fresh meta-info object. It writes the map as JSON into the target view's
 * document text. The two view names come from configuration parameters, which getDescription or
 * the nested Builder set, and any failure is rethrown as AnalysisEngineProcessException.
 */
package com.dorsadex.nlp.uima.workflow.task.extract;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.vds.nlp.component.ModelMetaInfo;
import com.dorsadex.vds.nlp.component.ResultMetaInfo;

import java.util.HashMap;
import java.util.Map;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Result annotator for Classification service
 */
public class ClassificationFinalResultsAnnotator extends JCasAnnotator_ImplBase {

    /**
     * Writes null values too, so a null category still appears as "category": null, and leaves
     * characters such as < and & unescaped in the output.
     */
    private static final Gson GSON = new GsonBuilder()
            .serializeNulls()
            .disableHtmlEscaping()
            .create();
    private static final String FIELD_CATEGORY = "category";
    private static final String FIELD_SCORE = "score";
    private static final String FIELD_ESTIMATED_ACCURACY = "estimatedAccuracy";
    private static final String FIELD_META_INF = "metaInfo";
    private static final String SOURCE_VIEW = "sourceView";
    private static final String TARGET_VIEW = "targetView";

    /**
     * The default is the CAS default sofa, so an unconfigured engine reads the initial view.
     */
    @ConfigurationParameter(name = SOURCE_VIEW, mandatory = true, description = "source view", defaultValue = CAS.NAME_DEFAULT_SOFA)
    protected String sourceView;

    /**
     * process creates this view when it does not exist yet.
     */
    @ConfigurationParameter(name = TARGET_VIEW, mandatory = true, description = "target view", defaultValue = "finalResults")
    protected String targetView;

    /**
     * A static shortcut that gives the same two parameters the nested Builder can set.
     */
    public static AnalysisEngineDescription getDescription(String sourceView, String targetView)
            throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(ClassificationFinalResultsAnnotator.class, null,
                SOURCE_VIEW, sourceView,
                TARGET_VIEW, targetView
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        try {
            JCas sourceViewJCas = jCas.getView(sourceView);
            // uimaFIT's selectSingle fails when the view holds no ClassifiedDocument or more than
            // one; the catch below wraps that failure.
            ClassifiedDocument cd = JCasUtil.selectSingle(sourceViewJCas, ClassifiedDocument.class);
            String category = cd.getCategory();
            double score = cd.getScore();
            double estimatedAccuracy = cd.getEstimatedAccuracy();
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put(FIELD_CATEGORY, category);
            resultMap.put(FIELD_SCORE, score);
            resultMap.put(FIELD_ESTIMATED_ACCURACY, estimatedAccuracy);
            // The pageNumber view is taken relative to the source view and created when absent; a
            // newly created view has no text, so the key is then left out of the map.
            JCas pageView = JCasUtil.getView(sourceViewJCas, "pageNumber", true);
            if (pageView.getDocumentText() != null) {
                resultMap.put("pageNumber", pageView.getDocumentText());
            }
            resultMap.put(FIELD_META_INF, getMetaInfo());
            JCasUtil.getView(jCas, targetView, true).setDocumentText(GSON.toJson(resultMap));
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * The model entry is a new ModelMetaInfo that this code leaves with no values set.
     */
    private ResultMetaInfo getMetaInfo() {
        ResultMetaInfo metaInfo = new ResultMetaInfo();
        metaInfo.setModel(new ModelMetaInfo());
        return metaInfo;
    }

    /**
     * Builds the engine description through DescriptionBuilder, setting the same parameter names
     * the fields above are bound to.
     */
    public static class Builder extends DescriptionBuilder<ClassificationFinalResultsAnnotator> {

        public Builder() {
            super(ClassificationFinalResultsAnnotator.class);
        }

        public Builder sourceView(String sourceView) {
            addParam(SOURCE_VIEW, sourceView);
            return this;
        }

        public Builder targetView(String targetView) {
            addParam(TARGET_VIEW, targetView);
            return this;
        }
    }
}
