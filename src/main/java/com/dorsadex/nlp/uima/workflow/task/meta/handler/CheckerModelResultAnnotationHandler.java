/*
 * Read-side handler for checker model results: it rebuilds name and value from stored records and
 * cannot convert annotations to meta data.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.types.CheckerModelResult;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.CheckerModelResultMetaData;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;

public class CheckerModelResultAnnotationHandler extends BaseAnnotationMetaDataHandler<CheckerModelResultMetaData, CheckerModelResult> {

    @Override
    protected CheckerModelResultMetaData convertToMetaData(CheckerModelResult annotation) {
        // log therefore throws for any document that has a checker model result; with none, the
        // stream never calls this and an empty list is written.
        throw new UnsupportedOperationException();
    }

    @Override
    protected CheckerModelResult convertToAnnotation(JCas jCas, CheckerModelResultMetaData metaData) {
        CheckerModelResult annotation = new CheckerModelResult(jCas);
        annotation.setName(metaData.getName());
        annotation.setValue(metaData.getValue());
        return annotation;
    }

    @Override
    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        // The restored original name is used only for files written by log.
        return FeatureFileUtils.restoreOriginalFileName(DocumentUtils.getDocumentName(jCas));
    }
}
