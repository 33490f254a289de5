/*
 * Entity-boundary element backed by an EntityBoundaryAnnotation, adding nothing to the shared
 * UimaElement behaviour except its toString.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.EntityBoundaryAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.EntityBoundary;

public class UimaEntityBoundary extends UimaElement<EntityBoundary.Descriptor, EntityBoundaryAnnotation> implements EntityBoundary {

    /**
     * This exact (UimaDocument, EntityBoundaryAnnotation) signature lets the factory's first,
     * exact constructor lookup succeed.
     */
    public UimaEntityBoundary(UimaDocument document, EntityBoundaryAnnotation annotation) {
        super(document, annotation);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaEntityBoundary.class)
                .add("super", super.toString())
                .toString();
    }
}
