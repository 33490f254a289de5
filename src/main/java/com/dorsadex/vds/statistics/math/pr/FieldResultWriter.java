/*
 * Turns a list of field results into one string representation.
 */
package com.dorsadex.vds.statistics.math.pr;

import com.dorsadex.vds.statistics.math.pr.model.FieldResult;

import java.util.List;

public interface FieldResultWriter {
    String write(List<FieldResult> fieldResults);
}
