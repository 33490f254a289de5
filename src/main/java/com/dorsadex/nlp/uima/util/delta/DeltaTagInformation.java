/*
 * Immutable record of one diff region: type, position and length are set once in the constructor
 * and only read back through the getters.
 */
package com.dorsadex.nlp.uima.util.delta;

/**
 * One difference between two versions of a text: old or new text of the given length at the given
 * position of the text without diff tags.
 */
public class DeltaTagInformation {

    private final DeltaTagType type;
    /**
     * An offset in the tag-free text, so it cannot be applied unchanged to text that still holds
     * the diff tags.
     */
    private final int position;
    private final int length;

    public DeltaTagInformation(DeltaTagType type, int position, int length) {
        this.type = type;
        this.position = position;
        this.length = length;
    }

    public DeltaTagType getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return length;
    }
}
