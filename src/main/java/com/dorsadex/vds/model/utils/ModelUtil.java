/*
 * Finds a model's sub-path beneath the nearest directory that lacks the pipeline file, and splits
 * a list's size into fixed-size, 1-based, numbered subsets.
 */
package com.dorsadex.vds.model.utils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ModelUtil {

    public static final String MODEL_JAR_FILE = "model.jar";
    private static final String PIPELINE_FILE = "pipeline-AE.xml";


    /**
     * Returns the input path relative to the nearest directory, walking up from the input,
     * that does not contain the pipeline file, prefixed with "/".
     */
    public static String getModelRelativeSubcontext(Path input) {
        Path modelRoot = input;

        // For input /m/a/b, where a and b hold the pipeline file but /m does not, the loop stops
        // at /m and the result is "/a/b". If input itself lacks the file, the result is "/".
        while (Files.exists(modelRoot.resolve(PIPELINE_FILE))) {
            modelRoot = modelRoot.getParent();
        }

        return '/' + modelRoot.relativize(input).toString();
    }

    public static List<ModelSubset> splitToSubsetByFixedLimit(List<String> collection, int limit) {
        int size = collection.size();
        return IntStream.range(0, (int) Math.ceil((double) size / limit))
                .mapToObj(i -> {
                    // Bounds are 1-based and inclusive. With size 5 and limit 2, ceil gives 3
                    // subsets: (1,2), (3,4) and (5,5), where the last is clipped to size.
                    int from = i * limit + 1;
                    int to = (i + 1) * limit;
                    if (to > size) {
                        to = size;
                    }

                    return new ModelSubset(from, to);
                })
                .collect(Collectors.toList());
    }
}
