package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.uima.jcas.tcas.Annotation;

/**
 * Represents all UIMA annotations that couldn't be mapped to known VDS elements.
 */
public class UimaUnknownElement extends UimaElement<UimaUnknownElement.Descriptor, Annotation> {

    protected UimaUnknownElement(UimaDocument document, Annotation annotation) {
        super(document, annotation);
    }

    @Override
    protected void fromDescriptor(UimaUnknownElement.Descriptor descriptor) {
        // nothing is applied from the descriptor
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaUnknownElement.class)
                .add("super", super.toString())
                .toString();
    }

    /**
     * Inner, non-static class, so each descriptor needs an enclosing UimaUnknownElement instance.
     */
    protected class Descriptor extends Element.ElementDescriptor<Element, Descriptor> {

    }

}
