package com.dorsadex.nlp.uima.workflow.task.extract.result.writer;

import com.google.common.base.Preconditions;

import java.nio.file.Path;

/**
 * Consumes all the paths for a extraction writer that can be managed from different task descriptors
 * and different ways inside different writers
 *
 * Guarantees that ExtractionResultsWriter generated files to be under a result folder and metadatafolder
 * under a declared output folder.
 */
public class ExtractionWriterConfiguration {
    private final Path outputFolder;
    private final Path resultFolder;
    private final Path metadataFolder;


    private ExtractionWriterConfiguration(Path outputFolder, Path resultFolder, Path metadataFolder) {
        this.resultFolder = resultFolder;
        this.metadataFolder = metadataFolder;
        this.outputFolder = outputFolder;
    }

    public Path getResultFolder() {
        // Throws NullPointerException if the output folder or the result folder was never set on
        // the builder.
        Preconditions.checkNotNull(outputFolder);
        Preconditions.checkNotNull(resultFolder);
        // Resolved against the output folder, e.g. output "/out" and result "res" give "/out/res".
        return outputFolder.resolve(resultFolder);
    }

    public Path getMetadataFolder() {
        // Same checks as for the result folder, applied to the metadata folder instead.
        Preconditions.checkNotNull(outputFolder);
        Preconditions.checkNotNull(metadataFolder);
        return outputFolder.resolve(metadataFolder);
    }

    public static class Builder {
        private Path outputFolder;
        private Path resultFolder;
        private Path metadataFolder;

        public Builder outputFolder(Path outputFolder) {
            this.outputFolder = outputFolder;
            return this;
        }

        public Builder resultFolder(Path resultFolder) {
            this.resultFolder = resultFolder;
            return this;
        }

        public Builder metadataFolder(Path metadataFolder) {
            this.metadataFolder = metadataFolder;
            return this;
        }

        /**
         * Any field may still be null here; the getters report a missing path only when they are
         * called.
         */
        public ExtractionWriterConfiguration build() {
            return new ExtractionWriterConfiguration(outputFolder, resultFolder, metadataFolder);
        }
    }
}
