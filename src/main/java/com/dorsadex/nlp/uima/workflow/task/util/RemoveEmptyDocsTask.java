/*
 * Deletes each file under one directory, recursively, whose content has no visible text, and fails
 * the task if that removes every file. A file counts as empty when its HTML-stripped text is
 * blank. It also counts as empty when it parses as a JSON object whose textParts field holds only
 * blank text. All errors, including the all-empty case, reach the workflow wrapped in
 * SdkException.
 */
package com.dorsadex.nlp.uima.workflow.task.util;

import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;
import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Removes all documents with empty text from {@link #documentsDir} directory.
 */
public class RemoveEmptyDocsTask extends BaseTask {
    public final static String PARAM_DOCUMENTS_DIR = "documentsDir";

    private static final Logger logger = LoggerFactory.getLogger(RemoveEmptyDocsTask.class);

    @Parameter(PARAM_DOCUMENTS_DIR)
    private String documentsDir;


    @Override
    public void execute() {
        try {
            Path docsDirPath = Paths.get(documentsDir);
            if (!docsDirPath.toFile().isDirectory()) {
                throw new IllegalArgumentException(
                        "Path " + documentsDir + " is not a directory");
            }

            // The two true filters accept every file and descend into every subdirectory, so
            // nested files are checked too; directories themselves are not returned.
            Collection<File> files =
                    FileUtils.listFiles(docsDirPath.toFile(), FileFilterUtils.trueFileFilter(), FileFilterUtils.trueFileFilter());

            int totalFiles = files.size();
            int deletedFiles = 0;
            for (File docFile : files) {
                if (isEmptyDocument(docFile.toPath())) {
                    Files.delete(docFile.toPath());
                    deletedFiles++;
                    logger.warn("Delete file {}, because it contains empty document", docFile.getAbsolutePath());
                }
            }
            if (deletedFiles > 0) {
                logger.warn("{} of {} documents will be deleted from training set", deletedFiles, totalFiles);
            }
            // A directory with no files also reaches this branch, since 0 deleted equals 0 total.
            if (deletedFiles == totalFiles) {
                throw new IllegalStateException("All documents in training set were empty and have been deleted");
            }
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    private boolean isEmptyDocument(Path documentFile) throws IOException {
        // Jsoup keeps only the visible text, so a document made of markup alone counts as blank.
        String content = Jsoup.parse(FileUtils.readFileToString(documentFile.toFile(), StandardCharsets.UTF_8)).text();
        // A JSON file is not blank to Jsoup, since the JSON text itself remains; the second check
        // catches cases such as {"textParts": []}.
        return StringUtils.isBlank(content) || isGsonAndEmpty(documentFile);
    }

    private boolean isGsonAndEmpty(Path documentFile) throws IOException {
        try (BufferedReader docReader = Files.newBufferedReader(documentFile, StandardCharsets.UTF_8)) {
            // The file is read a second time here as a map. A null map gives not-empty, and so
            // does malformed or non-object JSON, which is caught below.
            Map<String, Object> gson = GsonUtils.GSON.fromJson(docReader, GsonUtils.TYPE_MAP_STRING_OBJECT);
            if (gson == null) {
                return false;
            }
            Object textParts = gson.get("textParts");
            if (textParts == null) {
                logger.debug("Document {} in GSON format, doesn't contain 'textParts' field - " +
                        "unknown data format, skip", documentFile);
                return false;
            }
            return isEmptyTextParts(textParts);
        } catch (JsonIOException | JsonSyntaxException e) {
            return false;
        }
    }

    /**
     * Example: the list ["", 5] is empty because no item is a non-blank string, ["", "a"] is not,
     * and an empty list is empty too.
     */
    private boolean isEmptyTextParts(Object textParts) {
        if (textParts instanceof String) {
            return StringUtils.isBlank((String) textParts);
        } else if (textParts instanceof List) {
            return ((List) textParts).stream()
                    .noneMatch(item -> item instanceof String && StringUtils.isNotBlank((String) item));
        }
        // Any other value type, such as a nested object, is left alone and the file is kept.
        logger.info("Unsupported type if 'textParts' field value {}. Skip", textParts.getClass().getName());
        return false;
    }
}
