/*
 * Persists candidate annotations; both generic types come from the class declaration through the
 * base no-argument constructor.
 */
package com.dorsadex.nlp.uima.workflow.task.meta.handler;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;
import com.dorsadex.nlp.uima.workflow.task.meta.data.CandidateMetaData;

import org.apache.uima.jcas.JCas;

public class CandidateMetaDataHandler extends BaseAnnotationMetaDataHandler<CandidateMetaData, CandidateAnnotation> {

    @Override
    protected CandidateMetaData convertToMetaData(CandidateAnnotation annotation) {
        return new CandidateMetaData(annotation);
    }

    @Override
    protected CandidateAnnotation convertToAnnotation(JCas jCas, CandidateMetaData metaData) {
        // Only the field type is restored here; the base class sets the offsets and indexes the
        // annotation.
        CandidateAnnotation candidateAnnotation = new CandidateAnnotation(jCas);
        candidateAnnotation.setFieldType(metaData.getFieldType());
        return candidateAnnotation;
    }
}
