/*
 * Passes the document text of a source view through a chain of preprocessors and stores the result
 * as the document text of a target view. getDescription receives the chain as
 * PreProcessorDescription objects and serializes it to a JSON string parameter. initialize parses
 * that JSON back and creates each preprocessor class by reflection. process applies the
 * preprocessors in list order, each one taking the previous output.
 */
package com.dorsadex.nlp.uima.annotator;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.api.component.PreProcessorDescription;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.GsonUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CASException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.component.ViewCreatorAnnotator;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class SourcePreprocessorAnnotator extends JCasAnnotator_ImplBase {
    /**
     * A TypeToken is needed so Gson keeps the generic element type of the list, which erasure
     * would otherwise drop.
     */
    public static final Type TYPE_LIST_PRE_PROCESS_DESCRIPTION = new TypeToken<List<PreProcessorDescription>>() {
    }.getType();
    public static final String PARAM_PREPROCESSOR_CHAIN = "preprocessorChain";
    public static final String PARAM_SOURCE_VIEW = "sourceViewParam";
    public static final String PARAM_TARGET_VIEW = "targetView";

    @ConfigurationParameter(name = PARAM_SOURCE_VIEW, description = "source view")
    private String sourceView;

    @ConfigurationParameter(name = PARAM_TARGET_VIEW, description = "target view")
    private String targetView;

    @ConfigurationParameter(name = PARAM_PREPROCESSOR_CHAIN, description = "preprocessors")
    private String preprocessorsJson;

    private final List<IPreprocessor> preprocessors = new ArrayList<>();

    public static AnalysisEngineDescription getDescription(final String sourceView, final String targetView,
                                                           final List<PreProcessorDescription> preprocessors) throws ResourceInitializationException {
        final String json = GsonUtils.GSON.toJson(preprocessors);
        // No type system is passed, because this engine only sets view text and creates no
        // annotations.
        return AnalysisEngineFactory.createEngineDescription(SourcePreprocessorAnnotator.class, null,
                PARAM_SOURCE_VIEW, sourceView,
                PARAM_TARGET_VIEW, targetView,
                PARAM_PREPROCESSOR_CHAIN, json
        );
    }

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        try {
            loadPreprocessors();
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(final JCas cas) throws AnalysisEngineProcessException {
        try {
            // A missing source view throws CASException, which is rethrown as
            // AnalysisEngineProcessException.
            final JCas sourceView = cas.getView(this.sourceView);
            final String sourceText = sourceView.getDocumentText();

            final String result = applyPreprocessors(sourceText);

            // createViewSafely returns the view if it already exists and creates it otherwise.
            final JCas targetView = ViewCreatorAnnotator.createViewSafely(cas, this.targetView);
            targetView.setDocumentText(result);
        } catch (CASException e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void loadPreprocessors()
            throws Exception {
        // Clearing first keeps a repeated initialize from appending a second copy of the chain.
        preprocessors.clear();
        List<PreProcessorDescription> descriptions = GsonUtils.GSON.fromJson(preprocessorsJson, TYPE_LIST_PRE_PROCESS_DESCRIPTION);
        for (PreProcessorDescription description : descriptions) {
            Class<?> preprocessorClass = Class.forName(description.getPreProcessorClassName());
            // Each class needs a public no-arg constructor. The raw-list add does not check that
            // the instance implements IPreprocessor; a class that does not would fail with
            // ClassCastException in applyPreprocessors. Errors here are wrapped by initialize in
            // ResourceInitializationException.
            final Object preprocessor = preprocessorClass.newInstance();
            ((List) preprocessors).add(preprocessor);
        }
    }

    private String applyPreprocessors(final String input) {
        String result = input;
        for (final IPreprocessor preprocessor : preprocessors) {
            // With the chain [A, B] the result is B(A(text)); an empty chain returns the input
            // unchanged.
            result = preprocessor.process(result);
        }
        return result;
    }
}
