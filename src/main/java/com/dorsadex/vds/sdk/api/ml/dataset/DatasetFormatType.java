/*
 * Lists the three training file formats a classifier can be told to read; LiblinearClassifier.fit
 * accepts only the two SVM ones.
 */
package com.dorsadex.vds.sdk.api.ml.dataset;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Formats of training data files: SVM-light lines with zero- or one-based feature indexes, or
 * Vowpal Wabbit lines.
 */
@Api
@Experimental
public enum DatasetFormatType {
    SVM_ZERO_BASED,
    SVM_ONE_BASED,
    VW
}
