/*
 * A two-valued choice of side; LineTokenOcrFE also writes its name() into feature names.
 */
package com.dorsadex.nlp.uima.fe.onlinemodel;

/**
 * Side of the focus element that a context feature extractor reads.
 */
public enum ContextDirection {
    LEFT,
    RIGHT
}
