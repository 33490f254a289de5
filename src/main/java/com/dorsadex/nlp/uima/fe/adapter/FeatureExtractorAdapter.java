/*
 * Lets an extractor written for the legacy ClearTK-based interface run where the SDK
 * FeatureExtractor is expected. extract unwraps the SDK document and element to their CAS and UIMA
 * annotation, calls the legacy extractor and converts each result into an SDK feature. The OnInit
 * and OnDestroy callbacks are always forwarded. The document start and complete callbacks are
 * forwarded only to a DocumentAwareFeatureExtractor, so per-document maps such as the one in
 * BlockSizeFE are filled before extract and cleared afterwards. adaptLegacyFeatureExtractor passes
 * SDK extractors through and wraps legacy ones.
 */
package com.dorsadex.nlp.uima.fe.adapter;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.nlp.fe.DocumentAwareFeatureExtractor;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.FeatureExtractorInitializationException;
import com.dorsadex.vds.nlp.uima.model.UimaDocument;
import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDestroy;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentComplete;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnDocumentStart;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.feature.transform.TransformableFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link FeatureExtractor} adapter for {@link com.dorsadex.vds.nlp.fe.FeatureExtractor FeatureExtractor} classes to
 * {@link FeatureExtractor FeatureExtractor} interface.  <br>
 * Feature extractor exceptions during extracting are logged.
 *
 */
public class FeatureExtractorAdapter<F extends Element> implements FeatureExtractor<F> {

    private static final Logger logger = LoggerFactory.getLogger(FeatureExtractorAdapter.class);

    /**
     * The wrapped legacy extractor; every callback and every extract call is delegated to it, and
     * it is not reassigned after construction.
     */
    private com.dorsadex.vds.nlp.fe.FeatureExtractor baseFeatureExtractor;

    public FeatureExtractorAdapter(com.dorsadex.vds.nlp.fe.FeatureExtractor baseFeatureExtractor) {
        this.baseFeatureExtractor = baseFeatureExtractor;
    }

    @Override
    public Collection<Feature> extract(Document document, F annotatedElement) {
        List<Feature> features = new ArrayList<>();

        try {
            // The casts require a UimaDocument and a UimaElement; any other implementation throws
            // ClassCastException, which the catch below does not handle because it catches only
            // FeatureExtractorException.
            Collection<org.cleartk.ml.Feature> extracted = baseFeatureExtractor
                    .extract(toLegacyDocument(document), ((UimaElement) annotatedElement).getAnnotation());

            extracted.forEach(feature -> {
                // Transformable features are wrapped whole instead of flattened, so their ClearTK
                // transform data stays reachable through TransformableFeatureWrapper.
                if (feature instanceof TransformableFeature) {
                    features.add(new TransformableFeatureWrapper((TransformableFeature) feature));
                } else {
                    StringBuilder nameBuilder = new StringBuilder(feature.getName());
                    double featureValue = 1.0;
                    // A Double value becomes the weight under the plain name; any other value goes
                    // into the name with weight 1.0, so ("BlockSize", Integer 4) becomes
                    // "BlockSize=4" at 1.0, since an Integer is not a Double.
                    if (feature.getValue() instanceof Double) {
                        featureValue = (double) feature.getValue();
                    } else {
                        nameBuilder.append("=").append(feature.getValue().toString());
                    }
                    features.add(new Feature(nameBuilder.toString(), featureValue));
                }
            });
        } catch (FeatureExtractorException e) {
            // A failing legacy extract is logged, not rethrown; the exception comes from extract
            // itself, before any conversion, so the caller gets an empty list.
            logger.error("Error during extracting with extractor " + baseFeatureExtractor.getClass(), e);
        }

        return features;
    }

    @OnInit
    public void init(Map<String, String> params) {
        try {
            baseFeatureExtractor.init(params);
        } catch (FeatureExtractorInitializationException e) {
            // An initialization failure surfaces as an unchecked IllegalArgumentException, with
            // the original exception as its cause.
            throw new IllegalArgumentException(e);
        }
    }

    @OnDocumentStart
    public <A extends Annotation> void documentStart(Document document, Class<F> elementClass, Class<A> focusAnnotationClass) {
        // Only document-aware extractors take part in per-document setup; elementClass is not
        // used.
        if (baseFeatureExtractor instanceof DocumentAwareFeatureExtractor) {
            ((DocumentAwareFeatureExtractor) baseFeatureExtractor).onStart(toLegacyDocument(document), focusAnnotationClass);
        }
    }

    @OnDocumentComplete
    public void documentComplete() {
        if (baseFeatureExtractor instanceof DocumentAwareFeatureExtractor) {
            ((DocumentAwareFeatureExtractor) baseFeatureExtractor).onComplete();
        }
    }

    @OnDestroy
    public void destroy(){
        // Destroy is forwarded whatever the type of the wrapped extractor.
        baseFeatureExtractor.destroy();
    }

    public com.dorsadex.vds.nlp.fe.FeatureExtractor getFeatureExtractor() {
        return baseFeatureExtractor;
    }

    private static com.dorsadex.vds.nlp.fe.Document toLegacyDocument(Document document) {
        // Each call wraps the same CAS in a new legacy Document object.
        return new com.dorsadex.vds.nlp.fe.Document(((UimaDocument) document).getCas());
    }

    /**
     * Creates a {@link FeatureExtractor} instance from the given object provided by users.
     * @param extractor An object provided by a user
     * @return A SDK-compatible {@link FeatureExtractor}.
     */
    public static FeatureExtractor adaptLegacyFeatureExtractor(Object extractor) {
        // The SDK check comes first, so a class that implements the SDK interface, such as
        // NumberSpecialTokenLowerCaseFE, is returned unwrapped and its SDK extract is used even if
        // it also has a legacy one.
        if (extractor instanceof FeatureExtractor) {
            return (FeatureExtractor) extractor;
        } else if (extractor instanceof com.dorsadex.vds.nlp.fe.FeatureExtractor){
            return new FeatureExtractorAdapter((com.dorsadex.vds.nlp.fe.FeatureExtractor) extractor);
        } else {
            // An object that implements neither interface is rejected.
            throw new IllegalStateException("Cannot handle configured extractors");
        }
    }

    @Override
    public String toString() {
        // Shows only the simple class name of the wrapped extractor.
        return MoreObjects.toStringHelper(this)
            .add("baseFeatureExtractor", baseFeatureExtractor.getClass().getSimpleName())
            .toString();
    }
}
