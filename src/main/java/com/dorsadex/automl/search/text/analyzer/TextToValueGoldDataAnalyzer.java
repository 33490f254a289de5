/*
 * Builds a lookup from lowercased gold text to its gold value and saves it as text-to-value.csv in
 * the folder set by init. No reference dictionary is read.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.stream.Collectors;

public class TextToValueGoldDataAnalyzer extends BaseDictionaryGoldDataAnalyzer {
    private static final String MAPPING_DICTIONARY_FILE = "text-to-value.csv";

    private Path output;

    @Override
    public void init(Path output) {
        this.output = output;
    }

    @Override
    public void execute(Collection<GoldData> filteredGoldData) {
        try {
            Map<String, String> dictionary = createMappingDictionary(filteredGoldData);
            this.output = Files.createDirectories(this.output).resolve(MAPPING_DICTIONARY_FILE);
            saveDictionary(dictionary, this.output);
        } catch (IOException e) {
            throw new SdkException("Error while creating text to value dictionary", e);
        }
    }

    private Map<String, String> createMappingDictionary(Collection<GoldData> goldData) {
        return goldData.stream()
                .collect(Collectors.toMap(
                        d -> d.getText().toLowerCase(),
                        GoldData::getValue,
                        (duplicateText1, duplicateText2) -> duplicateText2));
    }
}
