/*
 * Copies the span of every annotation of a configured class into a new CandidateAnnotation tagged
 * with a configured candidate type. getDescription builds the engine description, and process
 * creates and indexes one candidate per selected annotation.
 */
package com.dorsadex.nlp.uima.annotator.candidates;

import com.dorsadex.nlp.uima.types.CandidateAnnotation;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

public class AnnotationToCandidateAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_ANNOTATION_CLASS = "annotationClass";
    public static final String PARAM_CANDIDATE_TYPE = "candidateType";

    /**
     * Filled from the class name that getDescription passes as a String.
     */
    @ConfigurationParameter(name = PARAM_ANNOTATION_CLASS, mandatory = true)
    private Class<? extends Annotation> annotationClass;

    @ConfigurationParameter(name = PARAM_CANDIDATE_TYPE, mandatory = true)
    private String candidateType;

    public static AnalysisEngineDescription getDescription(String annotationClass, String candidateType)
            throws ResourceInitializationException {

        // The type system declares only CandidateAnnotation. The annotation class to read from is
        // a parameter, not part of this description.
        TypeSystemDescription tsDesc = TypeSystemDescriptionFactory.createTypeSystemDescription(
                new String[]{
                        CandidateAnnotation.class.getName()
                }
        );

        return AnalysisEngineFactory.createEngineDescription(AnnotationToCandidateAnnotator.class, tsDesc,
                AnnotationToCandidateAnnotator.PARAM_ANNOTATION_CLASS, annotationClass,
                AnnotationToCandidateAnnotator.PARAM_CANDIDATE_TYPE, candidateType
        );
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // Selects annotations of the configured class or its subtypes. For example, two matches at
        // [0,4) and [10,15) yield two candidates with those same spans.
        JCasUtil.select(jCas, annotationClass).stream()
                .forEach((annotation) -> {
                    CandidateAnnotation candidate = new CandidateAnnotation(jCas);

                    // Every candidate gets the same field type, whatever the source annotation
                    // was.
                    candidate.setFieldType(this.candidateType);
                    candidate.setBegin(annotation.getBegin());
                    candidate.setEnd(annotation.getEnd());

                    candidate.addToIndexes();
                });
    }
}
