/*
 * Reads extraction metadata from the evaluation folder itself and never from sub-model folders:
 * the sub-model list is empty, and getMetaPaths always yields the single evaluation path, which
 * may also name a JSON file directly.
 */
package com.dorsadex.nlp.uima.workflow.task.meta;

import com.dorsadex.nlp.uima.workflow.task.meta.data.AutoMLIeMetaData;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.stream.Stream;

public class AutoMLExtractedMetaDataReader<T extends AutoMLIeMetaData> extends AutoMLMetaDataReader<T> {
    public AutoMLExtractedMetaDataReader(String evalResultsDir, Class<T> metaDataClass, String subPath) {
        super(Collections.emptyList(), metaDataClass, evalResultsDir, subPath);
    }

    @Override
    protected Stream<Path> getMetaPaths() {
        Path evalResult = Paths.get(evalResultsDir);

        return Stream.of(evalResult);
    }
}
