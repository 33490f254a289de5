/*
 * A plain enum with these two constants and nothing else.
 */
package com.dorsadex.automl.search.heuristic.ie;

/**
 * Whether a focus element lies in a gold field (GOLD) or outside every field (OUTSIDE).
 */
public enum TargetAnnotationType {
    GOLD,
    OUTSIDE
}
