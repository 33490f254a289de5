/*
 * Declares the four file command kinds; the enum holds no behaviour of its own, so each command's
 * handling lives where it is used.
 */
package com.dorsadex.nlp.uima.annotator.util;

/**
 * File commands run by the file utility annotator and task; parameters are
 * "source -> target" for copy and move, and a path (optionally with a {regex} file filter)
 * for delete. COPY_OPTIONAL is a copy whose I/O failures are ignored.
 */
public enum FileOperation {
    COPY,
    COPY_OPTIONAL,
    MOVE,
    DELETE
}
