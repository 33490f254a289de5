/*
 * Shared base for the explanation printers: finds a named attribute on a document and builds the
 * two output folders under a given root. Both folder helpers share the
 * features-importance/results/local prefix and differ only in the last segment.
 */
package com.dorsadex.vds.nlp.component.explanation.printer;

import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.nio.file.Path;
import java.util.Optional;

public abstract class BaseExplanationPrinter {

    /**
     * The trailing slash does no harm, because Path.resolve treats "features-importance/" as one
     * segment.
     */
    protected static final String FEATURES_IMPORTANCE_FOLDER = "features-importance/";
    protected static final String LIME_EXPLANATION_FOLDER = "lime";
    protected static final String LIBLINEAR_FEATURE_IMPORTANCE_FOLDER = "liblinear";
    protected static final String OUTPUT_FOLDER_LOCAL = "local";
    protected static final String RESULTS = "results";
    protected static final String LOCAL_FOLDER = "local";
    protected static final String JSON_TYPE_FORMAT = ".json";
    protected static final String CSV_TYPE_FORMAT = ".csv";

    /**
     * Returns the first DocumentAttribute whose name equals the argument exactly, case included.
     * The result is empty when no name matches, and callers then write nothing.
     */
    protected Optional<DocumentAttribute> findExplanationResultInDocument(Document vdsDocument, String attribute) {
        return vdsDocument.findAll(DocumentAttribute.class).stream()
                .filter(a -> a.getName().equals(attribute))
                .findFirst();
    }

    /**
     * Example: "/out" resolves to "/out/features-importance/results/local/liblinear". The folder
     * is only computed here, not created.
     */
    protected Path getLiblinearFeatureImportanceFolder(Path outputPath) {
        return outputPath.resolve(FEATURES_IMPORTANCE_FOLDER)
                .resolve(RESULTS)
                .resolve(LOCAL_FOLDER)
                .resolve(LIBLINEAR_FEATURE_IMPORTANCE_FOLDER);
    }

    /**
     * Example: "/out" resolves to "/out/features-importance/results/local/lime".
     */
    protected Path getLimeExplanationFolder(Path outputPath) {
        return outputPath.resolve(FEATURES_IMPORTANCE_FOLDER)
                .resolve(RESULTS)
                .resolve(LOCAL_FOLDER)
                .resolve(LIME_EXPLANATION_FOLDER);
    }
}
