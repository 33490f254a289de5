/*
 * Runs the shared parse-and-extract step on each document and returns the result text. When an
 * output folder is configured, it also writes that same text into both a raw and a final meta-data
 * location.
 */
package com.dorsadex.automl.hypermodel.testing.classification;

import com.dorsadex.automl.hypermodel.testing.BaseTestingExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;

import java.nio.file.Path;
import java.util.Map;

public class ClassificationTestingExtractionDocumentProcessor extends BaseTestingExtractionDocumentProcessor {

    public ClassificationTestingExtractionDocumentProcessor(final Path modelsFolder, final Map<String, Object> params) {
        super(modelsFolder, params);
    }

    @Override
    public String process(final DocumentDefinition documentDefinition) {
        String finalResultsContent = getFinalResultContent(documentDefinition);

        // With no outputFolder parameter, nothing is written and only the text is returned. For
        // example, with /out the two files go under /out/raw/meta-data/ClassifiedDocument and
        // /out/final/meta-data/ClassifiedDocument, and in production `writeResults` skips both.
        if (resultFolder != null) {
            writeResults(documentDefinition.getDocumentId(), finalResultsContent, resultFolder.resolve("raw/meta-data").resolve("ClassifiedDocument"));
            writeResults(documentDefinition.getDocumentId(), finalResultsContent, resultFolder.resolve("final/meta-data").resolve("ClassifiedDocument"));
        }

        return finalResultsContent;
    }
}
