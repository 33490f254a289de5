/*
 * Copies the contents of one view of a CAS into another named view, and creates that view if it
 * does not exist yet. Both view names are mandatory configuration parameters, set either through
 * getDescription or through the nested Builder. Any failure while copying surfaces as an
 * AnalysisEngineProcessException.
 */
package com.dorsadex.nlp.uima.annotator;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.util.CasCopier;

/**
 * Copies source view to a new target view
 */
public class CopyViewAnnotator extends JCasAnnotator_ImplBase {

    public static final String SOURCE_VIEW = "sourceView";

    @ConfigurationParameter(
            name = SOURCE_VIEW,
            mandatory = true,
            description = "source view"
    )
    protected String sourceView;

    public static final String TARGET_VIEW = "targetView";

    @ConfigurationParameter(
            name = TARGET_VIEW,
            mandatory = true,
            description = "target view"
    )
    protected String targetView;

    public static AnalysisEngineDescription getDescription(
            String sourceView,
            String targetView
    ) throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(
                CopyViewAnnotator.class,
                null,
                SOURCE_VIEW, sourceView,
                TARGET_VIEW, targetView
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {

        try {
            JCas srcJCas = jCas.getView(sourceView);
            // The true argument creates the target view when it is missing, so the first run on a
            // new CAS does not fail for lack of it.
            JCas targetJCas = JCasUtil.getView(jCas, targetView, true);

            CasCopier cc = new CasCopier(srcJCas.getCas(), targetJCas.getCas(), true);
            // The final true also copies the sofa, so the target view receives the source's
            // document text along with its feature structures.
            cc.copyCasView(srcJCas.getCas(), targetView, true);
        } catch (Exception e) {
            throw new AnalysisEngineProcessException(e);
        }
    }

    /**
     * An alternative to getDescription that sets the same two parameters by name. Both must be
     * given, because the parameters are mandatory.
     */
    public static class Builder extends DescriptionBuilder<CopyViewAnnotator> {

        public Builder() {
            super(CopyViewAnnotator.class);
        }

        public Builder sourceView(String value) {
            addParam(SOURCE_VIEW, value);
            return this;
        }

        public Builder targetView(String value) {
            addParam(TARGET_VIEW, value);
            return this;
        }
    }


}
