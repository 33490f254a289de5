package com.dorsadex.nlp.uima.result.builders;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;

@Deprecated
public class SimpleViewFinalResultsBuilder implements ModelResultBuilder {
    /**
     * This is the default implementation for all current models.
     * If we don't want to change old models - we can use this implementation
     *
     * @param aJCas
     * @return Just content of "finalResults" view
     */
    @Override
    public String buildResult(JCas aJCas) {
        // The view is looked up without being created, so the CAS must already hold a
        // "finalResults" view.
        JCas finalResults = JCasUtil.getView(aJCas, "finalResults", false);
        return finalResults.getDocumentText();
    }
}
