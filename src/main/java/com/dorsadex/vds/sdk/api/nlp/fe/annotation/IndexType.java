/*
 * Lists the directions an Index annotation can take; BIDIRECTIONAL is its default.
 */
package com.dorsadex.vds.sdk.api.nlp.fe.annotation;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

@Api
@Experimental
public enum IndexType {
    COVERED,
    COVERING,
    BIDIRECTIONAL,

}
