/*
 * Writes a task's results as a single JSON file, named by the subclass, inside the directory given
 * to init.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public abstract class JsonHistoricalTask implements HistoricalTask {

    protected Path filePath;

    @Override
    public void init(String connectionPath) {
        filePath = Paths.get(connectionPath).resolve(getFileName());
    }

    protected abstract String getFileName();

    @Override
    public void flush() throws IOException {
        // Files.write creates or truncates the file. getBytes() uses the platform default charset.
        Files.write(filePath, getJsonString().getBytes());
    }

    protected abstract String getJsonString();
}
