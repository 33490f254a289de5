/*
 * Finds car model mentions that follow their make, using a tab-separated make/model dictionary.
 * readDictionary groups the models under each make and also records each make as a keyword.
 * buildRegex then turns that grouping into one alternation in which every model branch requires
 * its make just before it. buildRegex reads only the grouping that readDictionary fills, so the
 * dictionary must be read first.
 */
package com.dorsadex.nlp.uima.ner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.fit.factory.AnalysisEngineFactory;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * A NER annotator that detects car models and their makes using a dictionary.
 */
public class CarModelNerAnnotator extends BaseDictionaryNerAnnotator {
    /**
     * Maps each make to its distinct models, in the order the makes first appear, with slashes
     * already escaped for the regex.
     */
    private Map<String, List<String>> carModels;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        // Set before delegating, so the flag already holds during the inherited initialisation.
        isCaseSensitive = true;
        super.initialize(context);
    }

    @Override
    protected void readDictionary(Reader reader) throws IOException {
        final BufferedReader br = new BufferedReader(reader);
        carModels = new LinkedHashMap<>();
        String line;
        while((line = br.readLine()) != null) {
            String[] tokens = line.split("\t");
            // A line needs exactly one tab: "MakeA\tModelB" is used, but a line with no tab or
            // with a third column is skipped.
            if(tokens.length != 2) {
                // bad line, ignore
                continue;
            }

            // Each slash becomes a backslash and slash, so "A/B" is written as "A\/B" inside the
            // pattern.
            String make = tokens[0].replaceAll("/", "\\\\/");
            String model = tokens[1].replaceAll("/", "\\\\/");

            List<String> models = new ArrayList<>();
            if (carModels.containsKey(make)) {
                models = carModels.get(make);
            } else {
                carModels.put(make, models);
            }

            if (!models.contains(model)) {
                models.add(model);
            }

            // This runs once for every accepted line, so a make is added as often as it appears.
            keyWords.add(make);
        }
    }

    @Override
    protected String getMentionType() {
        return "car_model";
    }

    @Override
    protected String buildRegex(Set<String> keyWords) {
        // The argument is not read. For make A with models X and Y, and make B with model Z, the
        // result is (?i)\b(((?<=A\W{0,20})((X)|(Y)))|((?<=B\W{0,20})((Z))))\b, so a model matches
        // only when its make ends at most 20 non-word characters before it.
        String regex = "(?i)\\b(";
        int i = 1;
        for (String make : carModels.keySet()) {
            regex += "((?<=" + make + "\\W{0,20})((" + StringUtils.join(carModels.get(make), ")|(") + ")))";
            // Puts "|" between branches only: with two makes, i is 1 on the first pass (1 < 2) and
            // 2 on the last.
            if (i++ < carModels.size()) {
                regex += "|";
            }
        }

        regex += ")\\b";

        return regex;
    }

    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return AnalysisEngineFactory.createEngineDescription(CarModelNerAnnotator.class, null, new Object[0]);
    }

	public static AnalysisEngineDescription getDescription(String folderPath) throws ResourceInitializationException {
        // Like the no-argument form, but sets dictionaryFolderPath to the given folder.
        return AnalysisEngineFactory.createEngineDescription(CarModelNerAnnotator.class, null, new Object[]{"dictionaryFolderPath", folderPath});
	   }
	
	@Override
	protected String getDictionaryFileName() {
		return "car_models.txt";
	}
}
