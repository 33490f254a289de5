/*
 * Kinds of diff span: text only in the old line, or text inserted into the new line.
 */
package com.dorsadex.nlp.uima.util.delta;

public enum DeltaTagType {
    OLD,
    NEW
}
