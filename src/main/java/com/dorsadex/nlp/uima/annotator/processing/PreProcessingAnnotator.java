/*
 * Cleans the text of each CAS before analysis. It reads the rawSourceView, extracts its content,
 * passes that content through a list of preprocessors built from a JSON parameter and stores the
 * result as the text of processedSourceView. The preprocessors run in list order, and each one
 * receives the previous one's output. The list is built once in initialize and reused for every
 * CAS.
 */
package com.dorsadex.nlp.uima.annotator.processing;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.nlp.uima.util.PreProcessingUtils;

import java.util.List;

import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CASException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;

public class PreProcessingAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_PREPROCESSOR_CONFIGURATIONS = "preprocessorConfigurations";

    @ConfigurationParameter(
            name = PARAM_PREPROCESSOR_CONFIGURATIONS,
            mandatory = false,
            description = "preprocessors"
    )
    private String preprocessorConfigurations;

    private List<IPreprocessor> preprocessors;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);

        try {
            // Any failure to parse the configuration stops initialization as
            // ResourceInitializationException.
            preprocessors = PreProcessingUtils.fromJson(preprocessorConfigurations);
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        String content = getRawSourceContent(jCas);

        // With an empty list, the extracted content is stored unchanged.
        for (IPreprocessor processor : preprocessors) {
            content = processor.process(content);
        }

        // The true flag creates the view when the CAS does not have it yet.
        JCas processedSourceView = JCasUtil.getView(
                jCas,
                "processedSourceView",
                true
        );
        processedSourceView.setDocumentText(content);
    }

    private static String getRawSourceContent(JCas container) throws AnalysisEngineProcessException {
        JCas sourceView;
        try {
            // A CAS without a rawSourceView view fails processing with
            // AnalysisEngineProcessException.
            sourceView = container.getView("rawSourceView");
        } catch (CASException e) {
            throw new AnalysisEngineProcessException(e);
        }
        return DocumentParserUtils.getContent(sourceView.getDocumentText());
    }

    public static class Builder extends DescriptionBuilder<PreProcessingAnnotator> {

        public Builder() {
            this(null);
        }

        public Builder(String beanName) {
            super(PreProcessingAnnotator.class, beanName);
        }

        public Builder preprocessorConfigurations(String configurations) {
            // The result of addParam is cast back so that calls to this builder type can be
            // chained.
            return (Builder) addParam(PARAM_PREPROCESSOR_CONFIGURATIONS, configurations);
        }
    }
}
