/*
 * Contract for writing a SerializableModel to a file path and reading it back as a given class.
 */
package com.dorsadex.ml.statistics.learner.serializer;

import com.dorsadex.ml.statistics.learner.model.SerializableModel;

import java.io.IOException;

public interface ModelSerializer {
    <T extends SerializableModel> void saveToFile(String filePath, T model);

    <T extends SerializableModel> T readFromFile(String filePath, Class<T> modelClass) throws IOException;
}
