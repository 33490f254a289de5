package com.dorsadex.automl.statistics.learner.serializer;

import com.dorsadex.automl.statistics.learner.model.SerializableModel;

import java.io.IOException;

/**
 * Persists models to files and reads them back. When reading, the caller names the model class,
 * which must match the saved one.
 */
public interface ModelSerializer {

    /**
     * Saves a model to file
     *
     * @param path  a path where a model will be saved
     * @param model a model to save
     */
    <T extends SerializableModel> void saveToFile(String path, T model);

    /**
     * Reads a model from file
     *
     * @param path      a path to the serialized model
     * @param modelType model class
     * @return a saved model
     */
    <T extends SerializableModel> T readFromFile(String path, Class<T> modelType) throws IOException;
}
