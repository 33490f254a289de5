/*
 * Writes the absolute paths of the ordered feature files, one per line, into unified.training
 * instead of merging their contents. If a builder class name was set, it also writes a MANIFEST.MF
 * beside that file naming the class. The run order comes from BaseFeatureFilesAggregator, so the
 * manifest is written after the path list.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnifiedFeatureFilesAggregator extends BaseFeatureFilesAggregator {
    private static final Logger logger = LoggerFactory.getLogger(UnifiedFeatureFilesAggregator.class);
    /**
     * Custom manifest attribute key under which the builder class name is stored.
     */
    private static final Attributes.Name CLASSIFIER_BUILDER_ATTRIBUTE_NAME = new Attributes.Name("classifierBuilderClass");

    private String builderClassName;

    public void setBuilderClassName(final String builderClassName) {
        this.builderClassName = builderClassName;
    }

    @Override
    protected void aggregateToOneFeatureFile(final Collection<File> featureFiles) {
        final File trainingOutputFile = createFeatureFile();

        try {
            final List<String> filePaths = featureFiles
                    .stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());

            // Files.write uses UTF-8 and replaces any content already in the file; an empty input
            // gives an empty file.
            Files.write(trainingOutputFile.toPath(), filePaths);
        } catch (final Exception e) {
            logger.error("Error during feature file concatenation", e);
            throw new SdkException(e);
        }
    }

    @Override
    protected String getTrainingFilename() {
        return "unified.training";
    }

    @Override
    protected void writeAdditionalInfo() {
        try {
            // With a null or blank name no manifest is written at all.
            if (StringUtils.isNoneBlank(builderClassName)) {
                try (final FileOutputStream fos = new FileOutputStream(new File(outputFeatureFileFolder, "MANIFEST.MF"))) {
                    final Manifest manifest = new Manifest();
                    final Attributes mainAttributes = manifest.getMainAttributes();
                    // The written manifest puts this version header first, ahead of the builder
                    // attribute.
                    mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                    mainAttributes.put(CLASSIFIER_BUILDER_ATTRIBUTE_NAME, builderClassName);
                    manifest.write(fos);
                }
            }
        } catch (final IOException e) {
            logger.error("Error writing additional info", e);
            throw new SdkException(e);
        }
    }

}
