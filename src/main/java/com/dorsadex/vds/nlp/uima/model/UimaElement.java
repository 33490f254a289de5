/*
 * Base for elements that each wrap one UIMA annotation inside a UimaDocument. The constructor
 * snapshots the annotation's address as id, along with its covered text and offsets. Subclasses
 * override fromDescriptor and syncWithAnnotation, which UimaDocument calls when adding from a
 * descriptor and in writeToCas. Identity is the id plus the runtime class, which UimaDocument's
 * indexOf lookups and two-argument map removal rely on.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.jcas.tcas.Annotation;

public abstract class UimaElement<T extends Element.ElementDescriptor, A extends Annotation> implements Element {

    protected String id;
    protected UimaDocument document;
    protected final A annotation;
    protected int begin;
    protected int end;
    protected String text;

    protected UimaElement(UimaDocument document, A annotation) {
        Preconditions.checkNotNull(annotation, "Cannot instantiate UimaElement with null value of Annotation");
        Preconditions.checkNotNull(document, "Cannot instantiate UimaElement with null value of Document");

        this.document = document;
        this.annotation = annotation;
        // The CAS address becomes the id that equals and hashCode use. Text, begin and end are
        // copies taken now and do not follow later changes to the annotation.
        this.id = String.valueOf(annotation.getAddress());
        this.text = annotation.getCoveredText();
        this.begin = annotation.getBegin();
        this.end = annotation.getEnd();
    }

    @Override
    public String getId() {
        return this.id;
    }

    public Document getDocument() {
        return this.document;
    }

    public Annotation getAnnotation() {
        return this.annotation;
    }

    @Override
    public int getBegin() {
        return this.begin;
    }

    @Override
    public int getEnd() {
        return this.end;
    }

    @Override
    public String getText() {
        return this.text;
    }

    protected void fromDescriptor(T descriptor) {
    }

    protected void syncWithAnnotation() {
    }

    protected void removeFromDocument() {
        // Make sure all the future attempts to get this object, the data about the removed annotations wouldn't be used
        this.document = null;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires an exact class match, so a subclass instance with the same id is not equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final UimaElement<?,?> other = (UimaElement<?,?>) obj;
        return Objects.equal(this.id, other.id);
    }

    private static final int MAX_TEXT_SIZE = 100;

    @Override
    public String toString() {
        // StringUtils.abbreviate caps the text at 100 characters, ending in an ellipsis when cut;
        // null text stays null.
        return MoreObjects.toStringHelper(UimaElement.class)
                .add("id", id)
                .add("begin", begin)
                .add("end", end)
                .add(String.format("text (first %d symbols)", MAX_TEXT_SIZE),
                        StringUtils.abbreviate(text, MAX_TEXT_SIZE))
                .toString();
    }
}
