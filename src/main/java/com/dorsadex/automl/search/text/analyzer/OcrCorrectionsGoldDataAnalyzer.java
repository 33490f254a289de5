/*
 * Builds an OCR corrections dictionary. execute loads a reference OCR dictionary from the
 * constructor's Resource and passes it, with the gold data, to OcrCorrectionCandidatesFinder. It
 * writes the resulting map to ocr-corrections.csv in the folder given to init.
 */
package com.dorsadex.automl.search.text.analyzer;

import com.google.common.collect.Multimap;
import com.dorsadex.automl.search.finder.OcrCorrectionCandidatesFinder;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.nlp.component.pipeline.task.GoldData;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

public class OcrCorrectionsGoldDataAnalyzer extends BaseDictionaryGoldDataAnalyzer {
    private static final String OCR_DICTIONARY_FILE = "ocr-corrections.csv";

    private Path output;
    private Resource resource;

    public OcrCorrectionsGoldDataAnalyzer(Resource resource) {
        this.resource = resource;
    }

    @Override
    public void init(Path output) {
        this.output = output;
    }

    @Override
    public void execute(Collection<GoldData> filteredGoldData) {
        try {
            Multimap<String, String> ocrDictionary = readDictionary(resource);
            Map<String, String> dictionary = new OcrCorrectionCandidatesFinder().find(filteredGoldData, ocrDictionary);
            // Folder creation happens after the finder runs, and output becomes the file path, so
            // a repeated execute needs a fresh init. An empty map leaves the created folder but no
            // CSV.
            output = Files.createDirectories(output).resolve(OCR_DICTIONARY_FILE);
            saveDictionary(dictionary, output);
        } catch (IOException e) {
            throw new SdkException("Error while creating OCR corrections dictionary", e);
        }
    }
}
