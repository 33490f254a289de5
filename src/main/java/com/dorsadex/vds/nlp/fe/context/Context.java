package com.dorsadex.vds.nlp.fe.context;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;

import java.util.List;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

/**
 * Context processor scopes information for {@link org.cleartk.ml.feature.extractor.FeatureExtractor}.
 * <p>
 * For the current focus annotation Context gathers {@link Annotation annotations} based on certain criteria and
 * applies {@link BaseFeatureExtractor}
 * to extract {@link org.cleartk.ml.Feature features} from the selected annotations.
 * <p>
 * The resulting {@link ContextFeature} contain information about the location of the {@link Annotation}
 * relative to the focus annotation, i.e. the name of the {@link Context processor} as well as the index of the surrounding
 * annotation relative to focus annotation.
 */
public interface Context {
    /**
     * Context name is included in {@link Feature#getName() feature name}s to differentiate features.
     * <p>
     * The name must be unique to avoid data loss due to possible mutual override of identically named {@link ContextFeature}s.
     *
     * @return context name
     */
    String getName();

    /**
     * Extract features from the annotations around the focus annotation.
     *
     * @param document Document instance
     * @param focusAnnotation each feature is associated to this annotation
     * @param contextAnnotation type of the annotations the context selects
     * @param extractor {@link BaseFeatureExtractor} which is applied to the annotations extracted from {@link Document}
     * @param focus limits feature collection to the annotations inside this annotation
     * @param <SEARCH_T> context annotation type e.g. Sentence, Token
     *
     * @return a list of {@link ContextFeature}
     * @throws FeatureExtractorException if the extraction fails
     */
    <SEARCH_T extends Annotation> List<Feature> extract(Document document, Annotation focusAnnotation, Class<SEARCH_T> contextAnnotation,
                                                        BaseFeatureExtractor<SEARCH_T> extractor, Annotation focus) throws FeatureExtractorException;

    /**
     * Allows to map Context to a particular type.
     *
     * @return a class that the processor is bound to
     */
    Class<? extends Annotation> getBoundClass();
}
