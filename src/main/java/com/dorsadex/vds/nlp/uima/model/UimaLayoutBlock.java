/*
 * Wraps a text-block annotation as a layout block and keeps its four pixel edges in fields, so the
 * getters return these copies rather than reading the annotation. The edges are loaded from the
 * annotation when the block is built and can be replaced from a descriptor. They are written back
 * onto the annotation when the element syncs, after the superclass sync.
 */
package com.dorsadex.vds.nlp.uima.model;

import com.google.common.base.MoreObjects;
import com.dorsadex.nlp.uima.types.TextBlockAnnotation;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;

public class UimaLayoutBlock extends UimaElement<LayoutBlock.Descriptor, TextBlockAnnotation>
        implements UimaRemovableElement, LayoutBlock {

    private int left;
    private int right;
    private int top;
    private int bottom;

    /**
     * All four pixel edges are copied once here, so later direct edits to the annotation are not
     * seen by the getters.
     */
    public UimaLayoutBlock(UimaDocument document, TextBlockAnnotation annotation) {
        super(document, annotation);
        left = annotation.getPixelLeft();
        right = annotation.getPixelRight();
        top = annotation.getPixelTop();
        bottom = annotation.getPixelBottom();
    }

    @Override
    public int getRightPosition() {
        return right;
    }

    @Override
    public int getLeftPosition() {
        return left;
    }

    @Override
    public int getTopPosition() {
        return top;
    }

    @Override
    public int getBottomPosition() {
        return bottom;
    }

    @Override
    public void fromDescriptor(Descriptor descriptor) {
        // Superclass state is applied first and the four edges are then overwritten; nothing
        // checks that left stays at or below right, or top at or below bottom.
        super.fromDescriptor(descriptor);
        left = descriptor.getLeft();
        right = descriptor.getRight();
        top = descriptor.getTop();
        bottom = descriptor.getBottom();
    }

    @Override
    protected void syncWithAnnotation() {
        // Edges reach the annotation only through this method, so values taken from a descriptor
        // stay local until a sync runs.
        super.syncWithAnnotation();
        annotation.setPixelBottom(bottom);
        annotation.setPixelTop(top);
        annotation.setPixelLeft(left);
        annotation.setPixelRight(right);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(UimaLayoutBlock.class)
                .add("left", left)
                .add("right", right)
                .add("top", top)
                .add("bottom", bottom)
                .add("super", super.toString())
                .toString();
    }

}
