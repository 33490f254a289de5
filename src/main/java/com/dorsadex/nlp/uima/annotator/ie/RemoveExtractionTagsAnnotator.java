/*
 * Deletes every ExtractionTagAnnotation from the indexes of one named view, leaving other
 * annotations in place. The view name comes from a configuration parameter, and the no-argument
 * getDescription sets it to the initial view.
 */
package com.dorsadex.nlp.uima.annotator.ie;

import com.dorsadex.nlp.uima.types.ExtractionTagAnnotation;
import com.dorsadex.nlp.uima.types.TagAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.cas.TOP;
import org.apache.uima.resource.ResourceInitializationException;
import org.apache.uima.resource.metadata.TypeSystemDescription;

/**
 * An annotator which removes {@link ExtractionTagAnnotation}s of the target view.
 */
public class RemoveExtractionTagsAnnotator extends JCasAnnotator_ImplBase {

    public static final String PARAM_TARGET_VIEW = "targetView";

    @ConfigurationParameter(name = PARAM_TARGET_VIEW)
    private String targetView;

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return getDescription("_InitialView");
    }

    public static AnalysisEngineDescription getDescription(final String targetView) throws ResourceInitializationException {
        final TypeSystemDescription typeSysDesc = TypeSystemDescriptionFactory.createTypeSystemDescription(TagAnnotation.class.getName());

        return AnalysisEngineFactory.createEngineDescription(
                RemoveExtractionTagsAnnotator.class,
                typeSysDesc,
                PARAM_TARGET_VIEW, targetView
        );
    }

    @Override
    public void process(final JCas jCas) throws AnalysisEngineProcessException {
        final JCas view = JCasUtil.getView(jCas, targetView, false);
        // With create set to false, an absent view comes back as null, so a CAS lacking the view
        // is left untouched.
        if (view == null) {
            return;
        }
        // The annotations are copied into a list first, because removing them while iterating the
        // live index would throw ConcurrentModificationException.
        final List<ExtractionTagAnnotation> tagAnnotations = new ArrayList<>(JCasUtil.select(view, ExtractionTagAnnotation.class));
        tagAnnotations.forEach(TOP::removeFromIndexes);
    }

}
