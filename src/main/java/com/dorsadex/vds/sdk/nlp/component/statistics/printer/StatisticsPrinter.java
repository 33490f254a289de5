/*
 * Contract for writers that turn a collection of document results into statistics files inside a
 * given folder, returning nothing.
 */
package com.dorsadex.vds.sdk.nlp.component.statistics.printer;

import com.dorsadex.vds.sdk.api.nlp.statistics.DocumentResult;

import java.nio.file.Path;
import java.util.Collection;

/**
 * Writes statistics of a set of document results into a folder.
 *
 * @param <D> document result type
 */
public interface StatisticsPrinter<D extends DocumentResult> {

    void print(Collection<D> results, Path outputFolder);
}
