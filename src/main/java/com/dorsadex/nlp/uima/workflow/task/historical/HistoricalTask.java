/*
 * Lifecycle of a historical task: call init with the output directory, call process for each
 * document, then call flush.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import java.io.IOException;

public interface HistoricalTask {

    void init(String connectionPath);

    void process(String content) throws Exception;

    void flush() throws IOException;
}
