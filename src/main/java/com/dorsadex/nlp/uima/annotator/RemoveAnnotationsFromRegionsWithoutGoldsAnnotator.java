/*
 * Visits every region annotation in the target view and, for each one that covers no annotation of
 * the gold type, removes every annotation inside that region from the index. The defaults are
 * PageAnnotation regions, org.cleartk.ne.type.Chunk golds and the default sofa view. A region with
 * at least one gold inside keeps all of its content, and the region annotations themselves stay
 * indexed.
 */
package com.dorsadex.nlp.uima.annotator;

import java.util.Collection;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.cas.CAS;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * Removes all annotations covered by regions of the regionAnnotationClass that contain no annotation of the
 * goldAnnotationClass
 */
public class RemoveAnnotationsFromRegionsWithoutGoldsAnnotator extends JCasAnnotator_ImplBase {
    public static final String TARGET_VIEW_NAME = "targetViewName";
    public static final String GOLD_ANNOTATION_CLASS = "goldAnnotationClass";
    public static final String REGION_ANNOTATION_CLASS = "regionAnnotationClass";

    @ConfigurationParameter(name = TARGET_VIEW_NAME, defaultValue = CAS.NAME_DEFAULT_SOFA)
    private String targetViewName;

    @ConfigurationParameter(name = REGION_ANNOTATION_CLASS, defaultValue = "com.dorsadex.nlp.uima.types.PageAnnotation")
    private Class<? extends Annotation> regionAnnotationClass;

    @ConfigurationParameter(name = GOLD_ANNOTATION_CLASS, defaultValue = "org.cleartk.ne.type.Chunk")
    private Class<? extends Annotation> goldAnnotationClass;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(RemoveAnnotationsFromRegionsWithoutGoldsAnnotator.class);
    }

    /**
     * The second argument is bound to the region class parameter despite its name.
     */
    public static AnalysisEngineDescription getDescription(final String targetViewName,
                                                           final Class<? extends Annotation> annotationClassName,
                                                           final Class<? extends Annotation> goldAnnotationClass) throws ResourceInitializationException {

        return AnalysisEngineFactory.createEngineDescription(
                RemoveAnnotationsFromRegionsWithoutGoldsAnnotator.class,
                TARGET_VIEW_NAME, targetViewName,
                REGION_ANNOTATION_CLASS, annotationClassName,
                GOLD_ANNOTATION_CLASS, goldAnnotationClass
        );
    }

    public void process(final JCas cas) throws AnalysisEngineProcessException {

        final JCas targetView = JCasUtil.getView(cas, targetViewName, false);
        final Collection<? extends Annotation> annotations = JCasUtil.select(targetView, regionAnnotationClass);

        // Example: pages 0..100 holding a Chunk and 100..200 holding none; only the annotations
        // lying within 100..200 are removed.
        annotations.stream()
                .filter(region -> {
                    // A gold counts only if it lies fully inside the region's span; a gold that
                    // overlaps the region boundary does not protect it.
                    final Collection<? extends Annotation> goldCovered = JCasUtil.selectCovered(targetView, goldAnnotationClass, region);
                    return goldCovered.isEmpty();
                })
                .forEach(region -> {
                    // Every type is selected, including other region annotations nested inside
                    // this one, but not the region itself.
                    final List<Annotation> coveredAnnotations = JCasUtil.selectCovered(targetView, Annotation.class, region);
                    coveredAnnotations.forEach(annotation -> annotation.removeFromIndexes(targetView));
                });
    }
}
