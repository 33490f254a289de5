/*
 * Finds, in a named JCas view, the annotations of a configured class that cover the focus
 * annotation, and emits one feature for each of them. A feature's value is "1" unless a property
 * name is configured. In that case the value is that bean property of the covering annotation,
 * optionally prefixed with a BIO or BIESO tag that depends on where the focus sits inside the
 * covering span.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.fe.BaseFeatureExtractor;
import com.dorsadex.vds.nlp.fe.Document;
import com.dorsadex.vds.nlp.fe.FeatureExtractorException;
import com.dorsadex.vds.nlp.fe.context.CoveringAnnotationCache;
import com.dorsadex.vds.nlp.fe.context.SingleCoveringAnnotationCache;

import java.util.Collection;
import java.util.stream.Collectors;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.JCas;
import org.apache.uima.jcas.tcas.Annotation;
import org.cleartk.ml.Feature;

public class CoveredByOtherAnnotationFE<FOCUS_T extends Annotation> extends BaseFeatureExtractor<FOCUS_T> {

    /**
     * The cache is static, so every instance of this class shares it.
     */
    private static final CoveringAnnotationCache cache = SingleCoveringAnnotationCache.getCache();
    private static final String DEFAULT_VALUE = "1";
    private String sourceView;
    /**
     * This is a fully qualified class name, resolved with Class.forName on every extract call. It
     * must name an Annotation subclass, or extraction fails.
     */
    private String coveringAnnotationClass;
    /**
     * This bean property is read from each covering annotation. When it is null or empty, every
     * feature gets the value "1" and valueType is ignored.
     */
    private String coveringAnnotationProp;
    private ValuePrefixType valueType = ValuePrefixType.NONE;

    public CoveredByOtherAnnotationFE(String name, String sourceView, String coveringAnnotationClass, String coveringAnnotationProp) {
        this(name, sourceView, coveringAnnotationClass, coveringAnnotationProp, ValuePrefixType.NONE);
    }

    public CoveredByOtherAnnotationFE(String name, String sourceView, String coveringAnnotationClass, String coveringAnnotationProp, ValuePrefixType valueType) {
        super(name);
        this.sourceView = sourceView;
        this.coveringAnnotationClass = coveringAnnotationClass;
        this.coveringAnnotationProp = coveringAnnotationProp;
        this.valueType = valueType;
    }

    @Override
    public Collection<Feature> extract(Document document, FOCUS_T annotation) throws FeatureExtractorException {
        try {
            JCas view = document.getJCas().getView(this.sourceView);
            // Produces one feature per covering annotation, so an annotation with no cover gives
            // an empty list. Any error, such as an unknown view or class name, is rethrown as
            // FeatureExtractorException.
            return cache.getCoveringAnnotations(view, Class.forName(coveringAnnotationClass).asSubclass(Annotation.class), annotation)
                    .stream()
                    .map(coveringAnnotation -> new Feature(getName(), getAnnotationValue(coveringAnnotation, annotation)))
                    .collect(Collectors.toList());
        } catch (Exception e) {
            throw new FeatureExtractorException(e);
        }
    }

    private String getAnnotationValue(Annotation coveringAnnotation, FOCUS_T annotation) {
        if (StringUtils.isEmpty(coveringAnnotationProp)) {
            return DEFAULT_VALUE;
        }

        // If reading the property throws, the value falls back to "1" with no prefix.
        try {
            String value = BeanUtils.getProperty(coveringAnnotation, coveringAnnotationProp);
            switch (valueType) {
                case BIO:
                    value = withBioPrefix(value, coveringAnnotation, annotation);
                    break;

                case BIESO:
                    value = withBiesoPrefix(value, coveringAnnotation, annotation);
                    break;

                default:
                    break;
            }
            return value;
        } catch (Exception ignored) {}

        return DEFAULT_VALUE;
    }

    /**
     * For a covering span 10–25, a focus starting at 10 gets B- and any other focus gets I-, even
     * one that ends at 25.
     */
    private static String withBioPrefix(String value, Annotation coveringAnnotation, Annotation annotation) {
        if (annotation.getBegin() == coveringAnnotation.getBegin()) {
            value = "B-" + value;
        } else {
            value = "I-" + value;
        }
        return value;
    }

    /**
     * Checks run from the most specific case down. For a covering span 10–25, a focus at 10–25
     * gets S-, 10–14 gets B-, 20–25 gets E-, and 15–19 gets I-.
     */
    private static String withBiesoPrefix(String value, Annotation coveringAnnotation, Annotation annotation) {
        if (annotation.getBegin() == coveringAnnotation.getBegin() && annotation.getEnd() == coveringAnnotation.getEnd()) {
            value = "S-" + value;
        } else if (annotation.getBegin() == coveringAnnotation.getBegin()) {
            value = "B-" + value;
        } else if (annotation.getEnd() == coveringAnnotation.getEnd()) {
            value = "E-" + value;
        } else {
            value = "I-" + value;
        }
        return value;
    }

    public enum ValuePrefixType {
        NONE,
        BIO,
        BIESO
    }

}
