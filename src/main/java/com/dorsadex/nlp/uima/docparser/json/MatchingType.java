/*
 * Two constants that name which record of a pair something belongs to.
 */
package com.dorsadex.nlp.uima.docparser.json;

/**
 * The side of a matching document an attribute belongs to.
 */
public enum MatchingType {
    LEFT,
    RIGHT
}
