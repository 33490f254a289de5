/*
 * Base class for the test-model extraction processors. During `init`, it builds a parser from the
 * fixed configuration of a hypermodel that it creates by reflection, and it reads the output
 * folder and execution profile from the parameters. For each document, a subclass calls
 * `getFinalResultContent` to run the parser and take the result attribute's value. The subclass
 * then calls `writeResults`, which saves that text as a JSON-named file only when the profile is
 * not PRODUCTION. `init` must run before any `process` call, because `parser` stays null until
 * then.
 */
package com.dorsadex.automl.hypermodel.testing;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.execution.ExecutionProfile;
import com.dorsadex.nlp.uima.util.TrainingSetUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.document.attribute.DocumentAttribute;
import com.dorsadex.vds.nlp.model.configuration.ConfigurationData;
import com.dorsadex.vds.nlp.processor.ExtractionDocumentProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.io.FileUtils;

public abstract class BaseTestingExtractionDocumentProcessor implements ExtractionDocumentProcessor {
    /**
     * Only the first document attribute with exactly this name is read as the model output.
     */
    protected static final String ATTRIBUTE_RESULT_NAME = "aqa_model_test_output";
    protected static final String PARAM_OUTPUT_FOLDER = "outputFolder";
    /**
     * Returned in place of the model output when the parsed document has no result attribute, so
     * callers always get a non-null string.
     */
    protected static final String DEFAULT_MODEL_RESULT = "model result has not been found in document attributes";

    protected final Map<String, Object> params;
    protected AutoMLDocumentParser parser;
    protected Path resultFolder;
    /**
     * Defaults to true, so files are written only after `init` finds a non-production profile.
     */
    protected boolean productionExecution = true;

    protected BaseTestingExtractionDocumentProcessor(final Path modelsFolder, final Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Reflection failures while creating the hypermodel propagate out of `init` unwrapped.
     * `resultFolder` is null when the parameters have no outputFolder entry.
     */
    @OnInit
    public void init() throws ClassNotFoundException, NoSuchMethodException, InvocationTargetException, InstantiationException, IllegalAccessException {
        parser = getFixedConfigurationData().getAutoMlParser();
        resultFolder = (Path) params.get(PARAM_OUTPUT_FOLDER);
        // A missing executionProfile parameter counts as PRODUCTION. Any value is turned into a
        // string and parsed with `valueOf`, so a name that is not an `ExecutionProfile` constant
        // throws `IllegalArgumentException`.
        productionExecution = ExecutionProfile.PRODUCTION.equals(ExecutionProfile.valueOf(params.getOrDefault("executionProfile", ExecutionProfile.PRODUCTION).toString()));
    }

    protected Optional<DocumentAttribute> findResultInDocumentAttribute(final Document document) {
        return document.findAll(DocumentAttribute.class)
                .stream()
                .filter(attribute -> attribute.getName().equals(ATTRIBUTE_RESULT_NAME))
                .findFirst();
    }

    /**
     * In production this does nothing. Otherwise the target file name comes from
     * `TrainingSetUtil.getFileNameWithJsonExtension`, and the file is placed directly inside
     * `outputFolder`.
     */
    protected void writeResults(final String originalFileName, final String resultsContent, final Path outputFolder) {
        if (!productionExecution) {
            String fileName = TrainingSetUtil.getFileNameWithJsonExtension(originalFileName);

            try {
                // Commons IO creates missing parent directories and overwrites an existing file.
                // An I/O error is rethrown as `SdkException` naming the document.
                FileUtils.write(Paths.get(outputFolder.toString(), fileName).toFile(), resultsContent, StandardCharsets.UTF_8);
            } catch (IOException e) {
                throw new SdkException("Extraction results cannot be written for file " + originalFileName, e);
            }
        }
    }

    protected String getFinalResultContent(final DocumentDefinition documentDefinition) {
        // Parses with a freshly built default parser configuration for every document, not one
        // taken from the parameters.
        Document document = parser.process(documentDefinition, new DocumentParserConfigurationData.Builder().build());
        Optional<DocumentAttribute> documentAttribute = findResultInDocumentAttribute(document);

        return documentAttribute.isPresent() ?
                documentAttribute.get().getValue() :
                DEFAULT_MODEL_RESULT;
    }

    /**
     * Expects hyperModelClass to be the fully qualified name of a `Hypermodel` subclass that has a
     * no-argument constructor. Its fixed configuration is then derived from the same params map.
     */
    private ConfigurationData getFixedConfigurationData() throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        String hyperModelClass = (String) params.get("hyperModelClass");
        Hypermodel hypermodel = (Hypermodel) Class.forName(hyperModelClass).getDeclaredConstructor().newInstance();
        return hypermodel.getFixedConfigurationData(params);
    }
}
