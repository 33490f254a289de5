/*
 * Contract for models that write their state to a file path and restore it from one.
 */
package com.dorsadex.ml.statistics.learner.model;

import java.io.IOException;

public interface SerializableModel {

    void saveToFile(String filePath);

    void loadFromFile(String filePath) throws IOException;

}
