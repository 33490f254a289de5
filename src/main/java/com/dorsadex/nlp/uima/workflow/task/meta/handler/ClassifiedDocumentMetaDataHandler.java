/*
 * Persists document classifications with their score and category and names each written file
 * after the restored original document name.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.nlp.uima.types.ClassifiedDocument;
import com.dorsadex.nlp.uima.util.DocumentUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.ClassifiedDocumentMetaData;

import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.jcas.JCas;

public class ClassifiedDocumentMetaDataHandler extends BaseAnnotationMetaDataHandler<ClassifiedDocumentMetaData, ClassifiedDocument> {

    @Override
    protected String getFileName(JCas jCas) throws AnalysisEngineProcessException {
        return FeatureFileUtils.restoreOriginalFileName(DocumentUtils.getDocumentName(jCas));
    }

    @Override
    protected ClassifiedDocumentMetaData convertToMetaData(ClassifiedDocument annotation) {
        return new ClassifiedDocumentMetaData(annotation);
    }

    @Override
    protected ClassifiedDocument convertToAnnotation(JCas jCas, ClassifiedDocumentMetaData metaData) {
        // The whole-text span is only provisional, because the base class then replaces begin and
        // end with the stored offsets: stored 0 and 480 on a 500-character text give 0 to 480.
        ClassifiedDocument annotation = new ClassifiedDocument(jCas, 0, jCas.getDocumentText().length());
        annotation.setScore(metaData.getScore());
        annotation.setCategory(metaData.getCategory());
        return annotation;
    }
}
