/*
 * Parses a string form of results into a list of field results.
 */
package com.dorsadex.vds.statistics.math.pr;

import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.List;

public interface FieldResultReader {
    List<FieldResult> read(String resultsAsString);
}
