/*
 * Deprecated contract that builds a list of document points from document results and a list of
 * field names.
 */
package com.dorsadex.vds.statistics.math.pr;

import com.dorsadex.vds.statistics.math.pr.model.DocumentPoint;
import com.dorsadex.vds.statistics.math.pr.model.DocumentResult;

import java.util.List;

@Deprecated
public interface PrPointGenerator {
    List<DocumentPoint> generate(List<DocumentResult> documentResults, List<String> fieldNames);
}
