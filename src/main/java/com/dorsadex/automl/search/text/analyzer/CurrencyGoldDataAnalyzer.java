/*
 * Builds a currency corrections dictionary from gold data. execute reads a reference currency
 * dictionary from the constructor's Resource and lets CurrencyCorrectionCandidatesFinder derive
 * corrections from the gold data. It then saves them as currency-corrections.csv under the folder
 * given to init.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.google.common.collect.Multimap;
import com.dorsadex.automl.search.finder.CurrencyCorrectionCandidatesFinder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

public class CurrencyGoldDataAnalyzer extends BaseDictionaryGoldDataAnalyzer {
    private static final String CURRENCY_CORRECTIONS_FILE = "currency-corrections.csv";

    private Path output;
    private Resource resource;

    public CurrencyGoldDataAnalyzer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public void init(Path output) {
        this.output = output;
    }

    @Override
    public void execute(Collection<GoldData> goldData) {
        try {
            Multimap<String, String> currenciesDictionary = readDictionary(resource);
            Map<String, String> dictionary = new CurrencyCorrectionCandidatesFinder().find(goldData, currenciesDictionary);
            // Creates the folder and its parents even when the dictionary turns out empty. It then
            // replaces output with the file path, so init must set the folder again before another
            // execute.
            this.output = Files.createDirectories(this.output).resolve(CURRENCY_CORRECTIONS_FILE);
            saveDictionary(dictionary, this.output);
        } catch (IOException e) {
            throw new SdkException("Error while creating currencies dictionary", e);
        }
    }
}
