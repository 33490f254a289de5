/*
 * Returns the zero-based index of a focusClass annotation among all focusClass annotations inside
 * a searchClass annotation. The search annotation is the whole-document annotation when
 * searchClass is DocumentAnnotation or a supertype of it, otherwise the first searchClass
 * annotation covering the focus. The focusClass annotation is the given annotation itself if it
 * already has that type, else the first one covering it, else the first one inside it.
 */
package com.dorsadex.nlp.uima.fe.sentence;

import com.google.common.collect.Iterables;
import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.uima.fit.util.JCasUtil;
import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

@Deprecated
public class PositionInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation> extends
		BaseFeatureExtractor<FOCUS_T>
{

	private static final String FEATURE_NAME = "posIn";

	private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();

	private Class<FOCUS_T> focusClass;
	private Class<SEARCH_T> searchClass;

	public PositionInCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass)
	{
		super(Feature.createName(focusClass.getSimpleName(), FEATURE_NAME, searchClass.getSimpleName()));
		this.focusClass = focusClass;
		this.searchClass = searchClass;
	}

	@Override
	public Collection<Feature> extract(Document document, FOCUS_T focus) throws FeatureExtractorException
	{
		Annotation searchAnnotation;

		// Also true for Annotation itself, so a searchClass of Annotation measures against the
		// whole document.
		if (searchClass.isAssignableFrom(DocumentAnnotation.class))
		{
			searchAnnotation = document.getDocumentAnnotaion();
		}
		else
		{
			Collection<SEARCH_T> searchCovering = cache.getCoveringAnnotations(document, searchClass, focus);
			searchAnnotation = Iterables.getFirst(searchCovering, null);
		}

		Annotation focusAnnotation;

		if (focusClass.isAssignableFrom(focus.getClass()))
		{
			focusAnnotation = focus;
		}
		else
		{
			Collection<FOCUS_T> focusCovering = cache.getCoveringAnnotations(document, focusClass, focus);
			focusAnnotation = Iterables.getFirst(focusCovering, null);

			if (focusAnnotation == null)
			{
				// Fallback when nothing of focusClass covers the given annotation: take the first
				// one it contains, if any.
				focusAnnotation = Iterables.getFirst(JCasUtil.selectCovered(focusClass, focus), null);
			}
		}

		if (searchAnnotation != null && focusAnnotation != null)
		{
			List<FOCUS_T> covered = JCasUtil.selectCovered(focusClass, searchAnnotation);
			// If the chosen annotation is not among those inside the search annotation, indexOf
			// gives -1 and that value is emitted.
			int index = covered.indexOf(focusAnnotation);

			return Collections.singletonList(new Feature(getName(), index));
		}

		return Collections.emptyList();
	}
}
