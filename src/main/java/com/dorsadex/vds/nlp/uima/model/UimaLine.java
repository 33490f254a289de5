/*
 * Presents a line annotation as a Line tag. The constructor caches the line number and four pixel
 * edges, and the getters return those cached fields rather than re-reading the annotation.
 * fromDescriptor pushes a descriptor's line index back into both the field and the annotation, and
 * stamps the annotation with the fixed name "line".
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Line;

/**
 * Line tag whose index and pixel bounds are copied from the annotation when it is built.
 */
public class UimaLine extends BaseUimaTag<Line.Descriptor, LineAnnotation> implements Line {

    /**
     * getName returns this, and fromDescriptor writes it into the annotation's name, so both
     * report the same tag name.
     */
    private static final String LINE_TAG_NAME = "line";

    private int lineNumber;
    private int left;
    private int right;
    private int top;
    private int bottom;

    /**
     * The bounds are assigned only here; nothing later in this class changes them.
     */
    protected UimaLine(UimaDocument document, LineAnnotation annotation) {
        super(document, annotation);
        lineNumber = annotation.getLineNumber();
        left = annotation.getPixelLeft();
        right = annotation.getPixelRight();
        top = annotation.getPixelTop();
        bottom = annotation.getPixelBottom();
    }

    @Override
    public int getLineIndex() {
        // Starts as the annotation's line number and is replaced when fromDescriptor runs; the
        // pixel edges have no such update path.
        return lineNumber;
    }

    public int getLeft() {
        return left;
    }

    public int getRight() {
        return right;
    }

    public int getTop() {
        return top;
    }

    public int getBottom() {
        return bottom;
    }

    @Override
    public String getName() {
        return LINE_TAG_NAME;
    }

    @Override
    protected void fromDescriptor(Line.Descriptor descriptor) {
        super.fromDescriptor(descriptor);
        // Only the index comes from the descriptor; left, right, top and bottom keep the values
        // read at construction.
        lineNumber = descriptor.getLineIndex();
        annotation.setLineNumber(lineNumber);
        annotation.setName(LINE_TAG_NAME);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaLine.class)
                .add("lineNumber", lineNumber)
                .add("left", left)
                .add("right", right)
                .add("top", top)
                .add("bottom", bottom)
                .add("attributes", getAttributes())
                .add("super", super.toString())
                .toString();
    }

}
