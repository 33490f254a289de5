package com.dorsadex.vds.sdk.api.hpo;

import com.dorsadex.vds.sdk.api.annotation.Api;
import com.dorsadex.vds.sdk.api.annotation.Experimental;

/**
 * Interface for a score calculator.
 */
@Api
@Experimental
public interface ScoreFunction {
}
