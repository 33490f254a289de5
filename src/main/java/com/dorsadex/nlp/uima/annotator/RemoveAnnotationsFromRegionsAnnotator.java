/*
 * When the target view holds more than one region annotation, removes from the index every
 * annotation covered by the first region in index order. With zero or one region, the view is left
 * as it is. The region type defaults to PageAnnotation and the view defaults to the default sofa.
 * The region itself stays indexed, because uimaFIT's selectCovered never returns the covering
 * annotation.
 */
package com.dorsadex.nlp.uima.annotator;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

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
 * Removes all annotations covered by the first region if more than one region is present
 */
public class RemoveAnnotationsFromRegionsAnnotator extends JCasAnnotator_ImplBase {
    public static final String TARGET_VIEW_NAME = "targetViewName";
    public static final String GOLD_ANNOTATION_CLASS = "goldAnnotationClass";
    public static final String REGION_ANNOTATION_CLASS = "regionAnnotationClass";

    @ConfigurationParameter(name = TARGET_VIEW_NAME, defaultValue = CAS.NAME_DEFAULT_SOFA)
    private String targetViewName;

    /**
     * uimaFIT turns the configured class-name string into the Class object.
     */
    @ConfigurationParameter(name = REGION_ANNOTATION_CLASS, defaultValue = "com.dorsadex.nlp.uima.types.PageAnnotation")
    private Class<? extends Annotation> regionAnnotationClass;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(RemoveAnnotationsFromRegionsAnnotator.class);
    }

    public static AnalysisEngineDescription getDescription(final String targetViewName,
                                                           final Class<? extends Annotation> regionAnnotationClass,
                                                           final Class<? extends Annotation> goldAnnotationClass) throws ResourceInitializationException {

        return AnalysisEngineFactory.createEngineDescription(
                RemoveAnnotationsFromRegionsAnnotator.class,
                TARGET_VIEW_NAME, targetViewName,
                REGION_ANNOTATION_CLASS, regionAnnotationClass,
                GOLD_ANNOTATION_CLASS, goldAnnotationClass
        );
    }

    public void process(final JCas cas) throws AnalysisEngineProcessException {

        final JCas targetView = JCasUtil.getView(cas, targetViewName, false);
        final Collection<? extends Annotation> regions = JCasUtil.select(targetView, regionAnnotationClass);
        // In the standard annotation index this is the region with the lowest begin offset.
        final Optional<? extends Annotation> optRegion = regions.stream().findFirst();

        // Example: with three pages and the first spanning 0..500, everything inside 0..500 is
        // removed and the other pages are untouched; a single page would keep all its content.
        if(optRegion.isPresent() && regions.size() > 1) {
            final Annotation region = optRegion.get();

            // selectCovered returns a separate list, so removing annotations while walking it does
            // not disturb the index traversal. Any type counts, as long as it lies inside the
            // region's span.
            final List<Annotation> coveredAnnotations = JCasUtil.selectCovered(targetView, Annotation.class, region);
            coveredAnnotations.forEach(annotation -> annotation.removeFromIndexes(targetView));
        }
    }
}
