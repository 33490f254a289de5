/*
 * Supplies the write step of the base select-best task, for a per-algorithm parameter search.
 */
package com.dorsadex.automl.search.hpo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Writes the best algorithm parameters to {@code model.hpo.params} in the output folder,
 * one parameter per line.
 */

public class SelectBestMlAlgorithmParamTask extends BaseSelectBestAlgorithmTask {

    @Override
    protected void writeBestParam(String bestAlgorithmConfig) {
        final File modelParamsFile = new File(outputFolder, "model.hpo.params");
        // Each match of the inherited MULTIPLE_SPACES_PATTERN is replaced by the platform line
        // separator before writing.
        final String bestParam = MULTIPLE_SPACES_PATTERN.matcher(bestAlgorithmConfig).replaceAll(System.lineSeparator());

        try {
            // FileUtils.write overwrites an existing file. A write failure is logged without its
            // exception and is not rethrown, so later tasks may find no file.
            FileUtils.write(modelParamsFile, bestParam, StandardCharsets.UTF_8);
            logger.debug("HPO params file is written to file={}", modelParamsFile);
        } catch (IOException e) {
            logger.warn("HPO params file cannot be written to file={}", modelParamsFile);
        }
    }

    public static class Descriptor extends BaseSelectBestAlgorithmTask.Descriptor<SelectBestMlAlgorithmParamTask> {

        public Descriptor() {
            super(SelectBestMlAlgorithmParamTask.class);
        }
    }
}
