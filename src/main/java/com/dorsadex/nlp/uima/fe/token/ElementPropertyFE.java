/*
 * Chooses one of two readers by the element's runtime type and joins the property name and its
 * string value into one indicator feature. UIMA elements are read through their annotation's type
 * system. Other elements go through a Spring BeanWrapper, with the named entity type handled
 * before it.
 */
package com.dorsadex.nlp.uima.fe.token;

import com.dorsadex.vds.nlp.uima.model.UimaElement;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;

import java.util.Collection;
import java.util.Collections;

import org.apache.uima.jcas.tcas.Annotation;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Extracts the value of a named property of the element (e.g. "mentionType" of a named entity):
 * "ElementProperty_mentionType=date" with weight 1. The property is read from the element's annotation for UIMA
 * elements, else through the element's getter; "mentionType", the name the named entity descriptor stores its type
 * under, is read through {@code getType()}. Elements without the property, or with no value for it, get no feature.
 */
@FeatureName(ElementPropertyFE.FEATURE_NAME)
public class ElementPropertyFE<F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "ElementProperty";
    private static final String MENTION_TYPE = "mentionType";

    private final String propertyName;

    public ElementPropertyFE(String propertyName) {
        this.propertyName = propertyName;
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // The UimaElement test comes first, so a UIMA-backed named entity is read from its
        // annotation and never through getType().
        String value = element instanceof UimaElement ? annotationProperty(((UimaElement) element).getAnnotation()) : beanProperty(element);
        // Example: propertyName "mentionType" and value "date" give
        // ElementProperty_mentionType=date. The value is part of the name, so every distinct value
        // becomes its own feature.
        return value == null
                ? Collections.emptyList()
                : Collections.singletonList(new Feature(String.join("_", FEATURE_NAME, propertyName) + "=" + value, 1.0));
    }

    private String annotationProperty(Annotation annotation) {
        // getFeatureByBaseName returns null when the annotation's type has no feature of that
        // name, which ends as no feature rather than an exception.
        org.apache.uima.cas.Feature property = annotation.getType().getFeatureByBaseName(propertyName);
        return property == null ? null : annotation.getFeatureValueAsString(property);
    }

    private String beanProperty(F element) {
        if (element instanceof NamedEntity && MENTION_TYPE.equals(propertyName)) {
            return ((NamedEntity) element).getType();
        }
        // isReadableProperty is checked first because getPropertyValue throws for a property with
        // no readable getter.
        BeanWrapper bean = PropertyAccessorFactory.forBeanPropertyAccess(element);
        Object value = bean.isReadableProperty(propertyName) ? bean.getPropertyValue(propertyName) : null;
        // Any non-null value becomes text through toString(), so numbers and enums are accepted as
        // well as strings.
        return value == null ? null : value.toString();
    }
}
