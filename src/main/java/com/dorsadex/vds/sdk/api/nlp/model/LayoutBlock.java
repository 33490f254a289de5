/*
 * Defines a layout block element with four edge positions in addition to its text offsets, filled
 * in through a chainable descriptor.
 */
package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Layout of the document - block.
 */
@Api
@Experimental
public interface LayoutBlock extends Element {

    int getRightPosition();

    int getLeftPosition();

    int getTopPosition();

    int getBottomPosition();

    static Descriptor descriptor() {
        return new Descriptor();
    }

    /**
     * Descriptor getters are named getLeft, getRight, getTop and getBottom, while the element
     * interface names its accessors with a Position suffix.
     */
    class Descriptor extends ElementDescriptor<LayoutBlock, Descriptor> {

        /**
         * All four edges default to 0 and no setter checks that left is below right or top below
         * bottom, so consistent values are up to the caller.
         */
        private int left;
        private int right;
        private int top;
        private int bottom;

        private Descriptor() {

        }

        public int getLeft() {
            return left;
        }

        public Descriptor setLeft(int left) {
            this.left = left;
            return this;
        }

        public int getRight() {
            return right;
        }

        public Descriptor setRight(int right) {
            this.right = right;
            return this;
        }

        public int getTop() {
            return top;
        }

        public Descriptor setTop(int top) {
            this.top = top;
            return this;
        }

        public int getBottom() {
            return bottom;
        }

        public Descriptor setBottom(int bottom) {
            this.bottom = bottom;
            return this;
        }
    }
}
