/*
 * Reports the character length of an annotation or element as one feature, in two forms: a UIMA
 * form over annotations and an SDK form over Element objects. Both compute end minus begin. Both
 * build the feature name from a type name at call time rather than using the constructor's name.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

@FeatureName(CoveredTextLengthFE.FEATURE_NAME)
public class CoveredTextLengthFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T>
        implements FeatureExtractor<Element> {
    public static final String FEATURE_NAME = "Length";

    public CoveredTextLengthFE() {
        super(FEATURE_NAME);
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        // The name uses the annotation's runtime class, so a Token spanning offsets 10 to 15
        // yields "Length_Token" with value 5.
        return Collections.singletonList(new Feature(Feature.createName(FEATURE_NAME, annotation.getClass().getSimpleName()), annotation.getEnd() - annotation.getBegin()));
    }

    /**
     * SDK form: the name carries the element's SDK type, e.g. "Length_Token".
     */
    @Override
    public Collection<com.dorsadex.vds.sdk.api.nlp.fe.Feature> extract(com.dorsadex.vds.sdk.api.nlp.model.Document document, Element element) {
        return Collections.singletonList(new com.dorsadex.vds.sdk.api.nlp.fe.Feature(Feature.createName(FEATURE_NAME, elementTypeName(element)),
                element.getEnd() - element.getBegin()));
    }

    /**
     * The simple name of the SDK element type the element implements (Token for a token), else of its class.
     */
    private static String elementTypeName(Element element) {
        // Walks the class and its superclasses, checking only the interfaces each one declares
        // directly, and returns the first Element subinterface found. Element itself is skipped so
        // that the more specific type wins.
        for (Class<?> type = element.getClass(); type != null; type = type.getSuperclass()) {
            for (Class<?> elementType : type.getInterfaces()) {
                if (Element.class.isAssignableFrom(elementType) && elementType != Element.class) {
                    return elementType.getSimpleName();
                }
            }
        }
        // Reached when no class in the chain declares such an interface.
        return element.getClass().getSimpleName();
    }
}
