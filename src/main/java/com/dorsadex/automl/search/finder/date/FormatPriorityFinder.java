/*
 * Contract for choosing a day-month ordering from a collection of date strings.
 */
package com.dorsadex.automl.search.finder.date;

import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatPriority;

import java.util.Collection;

public interface FormatPriorityFinder {

    DateFormatPriority find(Collection<String> data);
}
