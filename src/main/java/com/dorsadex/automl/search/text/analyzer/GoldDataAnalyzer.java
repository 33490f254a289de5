/*
 * Contract for gold data analyzers: init sets the output folder, then execute processes gold
 * items.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.nio.file.Path;
import java.util.Collection;

public interface GoldDataAnalyzer {
    void init(Path output);

    void execute(Collection<GoldData> goldData);
}
