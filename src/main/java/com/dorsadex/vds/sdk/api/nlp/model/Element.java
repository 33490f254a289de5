package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * {@link Element Element} is a part of a document that has begin and end positions.
 */
@Api
@Experimental
public interface Element {

    /**
     * Returns id of an {@link Element Element}.
     *
     * @return id of an {@link Element}
     */
    String getId();

    /**
     * Returns the {@link Document Document} to which this {@link Element} belongs to.
     *
     * @return the {@link Document Document}
     */
    Document getDocument();

    /**
     * Returns text covered with this {@link Element Element}.
     *
     * @return covered text
     */
    String getText();

    /**
     * Returns initial position in {@link #getDocument()} where target {@link Element Element} begins from.
     * You should not confuse it with index in {@link #getText()}.
     */
    int getBegin();

    /**
     * Returns end position in {@link #getDocument()} where target {@link Element Element} ends with.
     * You should not confuse it with index in {@link #getText()}.
     */
    int getEnd();

    /**
     * Stands for an initial state of an {@link Element}.
     */
    @Api
    @Experimental
    class ElementDescriptor<T extends Element, D extends ElementDescriptor<T, D>> {


        /**
         * Both default to 0 and are stored as given; nothing checks that begin is at most end.
         */
        private int begin;
        private int end;

        /**
         * @see Element#getBegin()
         */
        public int getBegin() {
            return begin;
        }

        public D setBegin(int begin) {
            this.begin = begin;
            // The unchecked cast returns the concrete descriptor type so setters chain. It holds
            // when a subclass passes itself as D, as Cell.Descriptor and the other descriptors
            // here do.
            return (D) this;
        }

        /**
         * @see Element#getEnd()
         */
        public int getEnd() {
            return end;
        }

        public D setEnd(int end) {
            this.end = end;
            return (D) this;
        }
    }
}
