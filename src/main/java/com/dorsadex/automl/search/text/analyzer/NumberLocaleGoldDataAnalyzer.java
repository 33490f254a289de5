/*
 * Detects the number locale used in the gold values with NumberLocaleFinder and serializes it as
 * locale.json in the folder set by init.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.dorsadex.automl.search.finder.locale.LocaleFinder;
import com.dorsadex.automl.search.finder.locale.NumberLocaleFinder;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Locale;
import java.util.stream.Collectors;

public class NumberLocaleGoldDataAnalyzer implements GoldDataAnalyzer {
    private static final String LOCALE_FILE = "locale.json";
    private Path output;

    @Override
    public void init(Path output) {
        this.output = output;
    }

    @Override
    public void execute(Collection<GoldData> goldData) {
        Locale locale = getLocale(goldData, new NumberLocaleFinder());
        // saveLocale reads the output field, so init must have been called first.
        saveLocale(locale);
    }

    private Locale getLocale(Collection<GoldData> goldData, LocaleFinder localeFinder) {
        // The finder sees each item's value rather than its text.
        return localeFinder.find(goldData.stream().map(GoldData::getValue).collect(Collectors.toList()));
    }

    private void saveLocale(Locale locale) {
        // When the finder returns null, no locale.json is written.
        if (locale != null) {
            try {
                JsonSerializationUtil.writeObject(output.resolve(LOCALE_FILE).toFile(), locale);
            } catch (IOException e) {
                // The message names the output folder, not the file.
                throw new SdkException(String.format("Error while locale serialization for field %s", output), e);
            }
        }
    }
}
