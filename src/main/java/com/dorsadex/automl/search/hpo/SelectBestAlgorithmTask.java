/*
 * Writes the winning algorithm configuration chosen by the base select-best task to
 * "best.algorithm.config" in the output folder.
 */
package com.dorsadex.automl.search.hpo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

public class SelectBestAlgorithmTask extends BaseSelectBestAlgorithmTask {

    @Override
    protected void writeBestParam(String bestAlgorithmConfig) {
        final File modelParamsFile = new File(outputFolder, "best.algorithm.config");
        // Each match of the inherited MULTIPLE_SPACES_PATTERN becomes the platform line separator,
        // so the tokens end up on separate lines.
        final String bestParam = MULTIPLE_SPACES_PATTERN.matcher(bestAlgorithmConfig).replaceAll(System.lineSeparator());

        try {
            // FileUtils.write replaces any existing file. An IOException is only logged, so the
            // task still completes without the file.
            FileUtils.write(modelParamsFile, bestParam, StandardCharsets.UTF_8);
        } catch (IOException e) {
            logger.warn("Algorithm configuration can not be written to file={}", modelParamsFile);
        }
    }

    public static class Descriptor extends BaseSelectBestAlgorithmTask.Descriptor<SelectBestAlgorithmTask> {

        public Descriptor() {
            super(SelectBestAlgorithmTask.class);
        }
    }
}
