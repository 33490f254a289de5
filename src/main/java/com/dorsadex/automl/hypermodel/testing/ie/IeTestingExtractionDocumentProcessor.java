/*
 * Runs the shared parse-and-extract step on each document and returns the result text. When an
 * output folder is configured, it also writes that text into its result subfolder.
 */
package com.dorsadex.automl.hypermodel.testing.ie;

import com.dorsadex.automl.hypermodel.testing.BaseTestingExtractionDocumentProcessor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;

import java.nio.file.Path;
import java.util.Map;

public class IeTestingExtractionDocumentProcessor extends BaseTestingExtractionDocumentProcessor {
    private static final String RESULT_DIR_NAME = "result";

    public IeTestingExtractionDocumentProcessor(final Path modelsFolder, final Map<String, Object> params) {
        super(modelsFolder, params);
    }

    @Override
    public String process(final DocumentDefinition documentDefinition) {
        String finalResultsContent = getFinalResultContent(documentDefinition);

        // For example, outputFolder /out gives /out/result/<JSON-named file>. Writing is skipped
        // in production and whenever no output folder is set.
        if (resultFolder != null) {
            writeResults(documentDefinition.getDocumentId(), finalResultsContent, resultFolder.resolve(RESULT_DIR_NAME));
        }

        return finalResultsContent;
    }
}
