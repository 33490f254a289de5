/*
 * Element implementation for a layout block. Besides the text span, it stores four position values
 * copied from the descriptor; the four position getters return them unchanged and toString lists
 * them.
 */
package com.dorsadex.document.elements;

import com.google.common.base.MoreObjects;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;

public class AutoMLLayoutBlock
        extends AutoMLElement
        implements LayoutBlock
{
    /**
     * Positions are kept as given; nothing here checks that left is at most right or that top is
     * at most bottom.
     */
    private int left;
    private int right;
    private int top;
    private int bottom;

    public AutoMLLayoutBlock(AutoMLDocument document, LayoutBlock.Descriptor descriptor)
    {
        super(document, descriptor);
        this.left = descriptor.getLeft();
        this.right = descriptor.getRight();
        this.top = descriptor.getTop();
        this.bottom = descriptor.getBottom();
    }

    public int getRightPosition()
    {
        return this.right;
    }

    public int getLeftPosition()
    {
        return this.left;
    }

    public int getTopPosition()
    {
        return this.top;
    }

    public int getBottomPosition()
    {
        return this.bottom;
    }

    public String toString()
    {
        MoreObjects.ToStringHelper toStringHelper = MoreObjects.toStringHelper(AutoMLLayoutBlock.class).add("left", this.left).add("right", this.right).add("top", this.top).add("bottom", this.bottom).add("super", super.toString());

        return toStringHelper.toString();
    }
}
