/*
 * Keeps an in-memory map from feature-name hash to extractor id and stores it as JSON under a
 * folder. put and get work on the map, save writes all of it over the file, and load adds the
 * file's entries to whatever the map already holds.
 */
package com.dorsadex.nlp.uima.mapper;

import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.FileUtils;

/**
 * Maps the hash of each feature name to the id of the feature extractor that produced it, so that
 * feature weights of a trained model can be reported per extractor. Kept in
 * &lt;folder&gt;/feature-mapper.json.
 */
public class AutoMlFeatureMapper {

    public static final String MAPPER_FILE_NAME = "feature-mapper.json";

    private final String folder;
    /**
     * ConcurrentHashMap lets put and get run from several threads; it rejects null keys and values
     * with a NullPointerException.
     */
    private final Map<Long, String> mapping = new ConcurrentHashMap<>();

    public AutoMlFeatureMapper(String folder) {
        this.folder = folder;
    }

    public void put(Long featureNameHash, String featureExtractorId) {
        mapping.put(featureNameHash, featureExtractorId);
    }

    public String get(Long featureNameHash) {
        return mapping.get(featureNameHash);
    }

    public void save() {
        try {
            // Gson writes the Long keys as JSON strings; load reads them back as Long through the
            // TypeToken.
            FileUtils.write(getFile(), GsonUtils.GSON.toJson(mapping), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Reads the saved mapping; a folder without one leaves the mapping empty.
     */
    public void load() {
        File file = getFile();
        if (!file.exists()) {
            return;
        }
        try {
            Map<Long, String> saved = GsonUtils.GSON.fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8),
                    new TypeToken<Map<Long, String>>() {
                    }.getType());
            // Entries are merged rather than replaced: a key already present takes the saved
            // value, and keys missing from the file stay.
            mapping.putAll(saved);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    private File getFile() {
        return new File(folder, MAPPER_FILE_NAME);
    }
}
