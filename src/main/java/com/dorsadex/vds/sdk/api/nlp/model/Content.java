package com.dorsadex.vds.sdk.api.nlp.model;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Doesn't contain any additional data.
 */
@Api
@Experimental
public interface Content extends Element {
}
