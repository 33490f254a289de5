/*
 * For each focus annotation inside a search annotation covered by the document, emits a feature
 * whose value is the focus annotation's zero-based position within that search annotation, keyed
 * by what a wrapped sub extractor reports for it. Both forms use the same three fields. The legacy
 * form (init, onStart, extract on DocumentAnnotation, onComplete, destroy) drives the sub
 * extractor directly, and the SDK form (onInit, onDocumentStart, extract on Element,
 * onDocumentComplete) drives it through LifecycleEventExecutor. In both, lifecycle events reach
 * the sub extractor with the focus class, because it runs on focus annotations rather than on
 * whole documents.
 */
package com.dorsadex.nlp.uima.fe.document;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.DocumentAwareFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.apache.uima.jcas.tcas.DocumentAnnotation;
import org.cleartk.ml.Feature;

/**
 * Extracts features that describe the position of focus annotations inside their covering search annotations.
 * The feature name is built from this extractor's name, the focus and search class names, the subExtractor's name
 * and the first feature value produced by the subExtractor; the feature value is the index of the focus annotation
 * within its covering search annotation.
 */
@FeatureName(DocumentPositionInCoveringFE.FEATURE_NAME)
public class DocumentPositionInCoveringFE<FOCUS_T extends Annotation, SEARCH_T extends Annotation>
        extends BaseFeatureExtractor<DocumentAnnotation> implements com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "DocPosIn";

    /**
     * Shared by both forms; in the SDK form they hold element classes and an SDK extractor, read
     * back through the casting helpers at the end.
     */
    private final Class<FOCUS_T> focusClass;
    private final Class<SEARCH_T> searchClass;
    private final FeatureExtractor<FOCUS_T> subExtractor;

    /**
     * Extracts feature that describe relative position of annotations in the documents. The subExtractor provides sub name,
     * FocusAnnotation type for subExtractor and SearchAnnotation type for FOCUS_T search
     *
     * @param focusClass   type of the annotations whose position is extracted
     * @param searchClass  type of the covering annotations
     * @param subExtractor extractor applied to each focus annotation
     */
    public DocumentPositionInCoveringFE(Class<FOCUS_T> focusClass, Class<SEARCH_T> searchClass,
                                        FeatureExtractor<FOCUS_T> subExtractor) {
        super(FEATURE_NAME);
        this.focusClass = focusClass;
        this.searchClass = searchClass;
        this.subExtractor = subExtractor;
    }

    @Override
    public void init(Map<String, String> params) throws FeatureExtractorInitializationException {
        subExtractor.init(params);
    }


    @Override
    public void onStart(Document document, Class<DocumentAnnotation> annotationClass) {
        // Propagate onStart to the enclosed extractor if it is document aware.
        if (subExtractor instanceof DocumentAwareFeatureExtractor) {
            DocumentAwareFeatureExtractor<FOCUS_T> docAwareExtractor = (DocumentAwareFeatureExtractor<FOCUS_T>) subExtractor;
            // The focus class replaces the DocumentAnnotation class received here, since the sub
            // extractor is typed to, and applied on, focus annotations.
            docAwareExtractor.onStart(document, focusClass);
        }
    }

    @Override
    public Collection<Feature> extract(final Document document, DocumentAnnotation annotation)
            throws FeatureExtractorException {
        List<Feature> features = new ArrayList<>();

        // selecting search annotations
        Collection<SEARCH_T> searchAnnotations = document.selectCovered(searchClass, annotation);
        for (Annotation searchAnnotation : searchAnnotations) {
            // A focus annotation covered by two nested or overlapping search annotations is
            // visited once for each, so it can produce several features.
            List<FOCUS_T> focusAnnotations = document.selectCovered(focusClass, searchAnnotation);
            for (FOCUS_T focusAnnotation : focusAnnotations) {
                Collection<Feature> subFeatures = subExtractor.extract(document, focusAnnotation);
                // Focus annotations for which the sub extractor yields nothing get no feature, but
                // they still occupy their slot in the position numbering.
                if (!subFeatures.isEmpty()) {
                    // fe should be one
                    String value = subFeatures.iterator().next().getValue().toString();

                    // The sub feature's value is part of the name, so each distinct value becomes
                    // its own feature, e.g. Token inside Sentence with a lowercasing sub extractor
                    // gives one name per word.
                    String featureName = Feature.createName(getName(),
                            focusClass.getSimpleName(),
                            searchClass.getSimpleName(),
                            subExtractor.getName(),
                            value);

                    // The position is taken within this search annotation's focus list and stored
                    // as a string: in a sentence with tokens A, B, C, token B gets "1".
                    features.add(new Feature(featureName, String.valueOf(focusAnnotations.indexOf(focusAnnotation))));
                }
            }
        }

        return features;
    }

    @Override
    public void onComplete() {
        // Propagate onComplete to enclosed extractors.
        if (subExtractor instanceof DocumentAwareFeatureExtractor) {
            ((DocumentAwareFeatureExtractor<FOCUS_T>) subExtractor).onComplete();
        }
    }

    @Override
    public void destroy() {
        // Destruction is only delegated; this class keeps nothing of its own beyond the classes
        // and the sub extractor.
        subExtractor.destroy();
    }

    /*
     * SDK form. The configurations build it with SDK element classes and an extractor that has the SDK form too
     * (e.g. new DocumentPositionInCoveringFE(Token.class, Content.class, new LowerCaseFE())); the raw constructor
     * call stores them in the same fields, read here through the SDK types.
     */
    @OnInit
    public void onInit(CacheBuilder cacheBuilder) {
        // A fresh empty parameter map is passed, so in the SDK form the sub extractor starts
        // unconfigured; it is initialised for the focus element class.
        LifecycleEventExecutor.getInstance().executeInit(elementSubExtractor(), new HashMap<>(), cacheBuilder, focusElementClass());
    }

    @OnDocumentStart
    public void onDocumentStart(com.dorsadex.vds.sdk.api.nlp.model.Document document) {
        // Same forwarding as onStart: the sub extractor is told about the document together with
        // the focus element class.
        LifecycleEventExecutor.getInstance().executeOnDocumentStart(elementSubExtractor(), document, focusElementClass());
    }

    /**
     * One feature per focus element inside each search element covered by the element: its name is built from this
     * extractor's name, the focus and search class names and the first sub feature's name, its value is the index
     * of the focus element within its search element.
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        List<com.dorsadex.vds.sdk.api.nlp.fe.Feature> features = new ArrayList<>();
        for (Element searchElement : document.findCovered(searchElementClass(), element)) {
            List<? extends Element> focusElements = document.findCovered(focusElementClass(), searchElement);
            // Here the loop counter itself is the position, so the value is the plain int index
            // rather than a string.
            for (int i = 0; i < focusElements.size(); i++) {
                Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> subFeatures = elementSubExtractor().extract(document, focusElements.get(i));
                if (!subFeatures.isEmpty()) {
                    // Unlike the legacy form, the name ends with the first sub feature's name, not
                    // its value, and the parts are joined with underscores.
                    String featureName = String.join("_", getName(), focusClass.getSimpleName(), searchClass.getSimpleName(),
                            subFeatures.iterator().next().getName());
                    features.add(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(featureName, i));
                }
            }
        }
        return features;
    }

    @OnDocumentComplete
    public void onDocumentComplete(com.dorsadex.vds.sdk.api.nlp.model.Document document) {
        LifecycleEventExecutor.getInstance().executeOnDocumentComplete(elementSubExtractor(), document, focusElementClass());
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Element> focusElementClass() {
        // Cast through Class<?> because Class<FOCUS_T>, with FOCUS_T bound to Annotation, cannot
        // be cast to an Element class directly; nothing is checked here, so the stored class must
        // really be an Element type.
        return (Class<? extends Element>) (Class<?>) focusClass;
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Element> searchElementClass() {
        return (Class<? extends Element>) (Class<?>) searchClass;
    }

    @SuppressWarnings("unchecked")
    private com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element> elementSubExtractor() {
        // Cast through Object for the same reason; the cast to the SDK interface is checked, so a
        // sub extractor without the SDK form fails with ClassCastException when this is first
        // called.
        return (com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor<Element>) (Object) subExtractor;
    }
}
