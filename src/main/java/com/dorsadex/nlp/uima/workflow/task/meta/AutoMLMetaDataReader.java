/*
 * Loads the JSON metadata records that belong to a document from one or more evaluation result
 * folders. process asks getMetaPaths for the folders to search and maps each one to a file path
 * named after the document. It then concatenates the records parsed from every file that exists.
 * Subclasses may override getMetaPaths or getMetadataFilePath to change where files are looked up.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.google.gson.reflect.TypeToken;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLMetaData;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class AutoMLMetaDataReader<T extends AutoMLMetaData> {

    public static final String META_DATA_FILE_EXTENSION = ".json";
    protected String evalResultsDir;
    private List<String> subModels;
    private Class<T> metaDataClass;
    private String subPath;

    public AutoMLMetaDataReader(List<String> subModels, Class<T> metaDataClass, String evalResultsDir, String subPath) {
        this.subModels = subModels;
        this.evalResultsDir = evalResultsDir;
        this.metaDataClass = metaDataClass;
        this.subPath = subPath;
    }

    public Collection<T> process(Document document) {
        Stream<Path> metaPaths = getMetaPaths();

        return metaPaths
                .flatMap(path -> readMetaData(document, path).stream())
                .collect(Collectors.toList());
    }

    protected Stream<Path> getMetaPaths() {
        Path evalResult = Paths.get(evalResultsDir);

        // Example: with eval dir /eval and sub-models m1 and m2, where only /eval/m2 exists, the
        // search covers /eval/m2 alone; with no sub-models it covers /eval.
        return hasSubModels() ? getSubModelPaths(evalResult) : Stream.of(evalResult);
    }

    private boolean hasSubModels() {
        return !subModels.isEmpty();
    }

    private Stream<Path> getSubModelPaths(Path evalResult) {
        return subModels.stream()
                .map(evalResult::resolve)
                .filter(p -> p.toFile().exists());
    }

    private List<T> readMetaData(Document document, Path metaDataPath) {
        Path filePath = getMetadataFilePath(document, metaDataPath);

        // A missing file is normal here and yields no records rather than an error.
        if (!filePath.toFile().exists()) {
            return Collections.emptyList();
        }

        try {
            String metaContent = FileUtils.readFileToString(filePath.toFile(), StandardCharsets.UTF_8);
            // A parameterized List type lets Gson build instances of the concrete metadata class
            // instead of generic maps.
            Type metaCollectionType = TypeToken.getParameterized(java.util.List.class, metaDataClass).getType();

            return GsonUtils.GSON.fromJson(metaContent, metaCollectionType);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    protected Path getMetadataFilePath(Document document, Path metaDataPath) {
        // A path that is itself a regular file is used as the metadata file for every document.
        if (metaDataPath.toFile().isFile()) {
            return metaDataPath;
        }

        String baseFileName = FilenameUtils.getName(document.getId());
        // Example: document id /in/a.pdf, folder /eval/m1 and sub-path ModelResultChunk give
        // /eval/m1/ModelResultChunk/a.pdf.json.
        return metaDataPath
                .resolve(subPath)
                .resolve(baseFileName + META_DATA_FILE_EXTENSION);
    }
}
