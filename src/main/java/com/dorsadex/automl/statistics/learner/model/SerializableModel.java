/*
 * Contract for models that save themselves to a named file and restore themselves from one.
 */
package com.dorsadex.automl.statistics.learner.model;

import java.io.IOException;

public interface SerializableModel {

    void saveToFile(String fileName);

    void loadFromFile(String fileName) throws IOException;

}
