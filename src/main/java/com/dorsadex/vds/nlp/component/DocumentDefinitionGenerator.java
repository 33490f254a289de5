/*
 * Builds DocumentDefinition objects from text or from a document file, attaching stored results of
 * ensemble sub-models when any are configured. Set inputDir and ensembleSubModelsIds, then call
 * initialize, which maps each id to a folder under inputDir; without initialize no sub-model
 * results are ever looked up.
 */
package com.dorsadex.vds.nlp.component;

import com.google.common.base.Charsets;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DocumentDefinitionGenerator {
    private static final Logger logger = LoggerFactory.getLogger(DocumentDefinitionGenerator.class);
    public static final String SUB_MODEL_RESULT_FILE_NAME_TEMPLATE = "%s.json";

    private String inputDir;
    private Collection<String> ensembleSubModelsIds;
    /**
     * Stays empty until initialize finds sub-model ids, so by default no results are looked up.
     */
    private Map<String, Path> localEnsembleSubModelsPaths = Collections.emptyMap();

    public DocumentDefinitionGenerator() {
    }

    public void initialize() {
        if (CollectionUtils.isNotEmpty(ensembleSubModelsIds)) {
            Path baseDir = Paths.get(inputDir);
            // Each id resolves to a folder of the same name under inputDir, so id m1 with inputDir
            // models gives models/m1; duplicate ids make toMap throw.
            localEnsembleSubModelsPaths = ensembleSubModelsIds.stream().collect(Collectors.toMap(Function.identity(), baseDir::resolve));
        }
    }

    public DocumentDefinitionGenerator inputDir(String inputDir) {
        this.inputDir = inputDir;
        return this;
    }

    public DocumentDefinitionGenerator ensembleSubModelsIds(Collection<String> ensembleSubModelsIds) {
        this.ensembleSubModelsIds = ensembleSubModelsIds;
        return this;
    }

    public DocumentDefinition prepareDocumentDefinition(String content, String documentId) {
        // Passes an empty map, so such documents carry no sub-model results.
        return prepareDocumentDefinition(content, documentId, Collections.emptyMap());
    }

    public DocumentDefinition prepareDocumentDefinition(String content, String documentId, Map<String, String> subModelsResults) {
        return new DocumentDefinition.Builder()
                .documentContent(content)
                .documentId(documentId)
                .subModelResults(subModelsResults)
                .build();
    }

    public DocumentDefinition prepareDocumentDefinition(Path documentFile) throws IOException {
        String documentContent = FileUtils.readFileToString(documentFile.toFile(), Charsets.UTF_8);
        // The file name, extension included, becomes both the id and the key for sub-model result
        // files.
        String documentId = documentFile.getFileName().toString();

        Map<String, String> subModelResults = loadSubModelResults(documentId);

        return prepareDocumentDefinition(documentContent, documentId, subModelResults);
    }

    public DocumentDefinition prepareDocumentDefinition(String documentContent, String documentId, String subModelResultFileName) {
        return prepareDocumentDefinition(documentContent, documentId, loadSubModelResults(subModelResultFileName));
    }

    protected Map<String, String> loadSubModelResults(String subModelResultFileName) {
        // Results are keyed by sub-model id; a sub-model whose file cannot be read is logged and
        // left out.
        Map<String, String> results = new HashMap<>(localEnsembleSubModelsPaths.size());

        localEnsembleSubModelsPaths.forEach((subModelId, subModelDir) -> {
            try {
                results.put(subModelId, readSubModelResult(subModelDir, subModelResultFileName));
            } catch (IOException e) {
                logger.warn("Can't load results for sub-model with id = {}", subModelId);
            }
        });

        // Fails only when sub-models are configured and none of them had a readable result; with
        // no sub-models an empty map is returned.
        if ((!localEnsembleSubModelsPaths.isEmpty()) && results.isEmpty()) {
            throw new SdkException("No sub-model results found");
        }

        return results;
    }

    private static String readSubModelResult(Path subModelDir, String subModelResultFileName) throws IOException {
        // The name is fed into "%s.json", so document doc1.txt reads doc1.txt.json from each
        // sub-model folder.
        Path subModelResultFile = subModelDir.resolve(String.format(SUB_MODEL_RESULT_FILE_NAME_TEMPLATE, subModelResultFileName));
        return new String(Files.readAllBytes(subModelResultFile), StandardCharsets.UTF_8);
    }
}
