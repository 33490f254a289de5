/*
 * Instead of copying feature contents, writes the absolute paths of the per-document feature files
 * into "unified.training". When a builder class name is set, it also writes a MANIFEST.MF beside
 * that file, recording the name under "classifierBuilderClass". setBuilderClassName must be called
 * before process for the manifest to appear.
 */
package com.dorsadex.vds.nlp.aggregator;

import com.dorsadex.nlp.uima.util.AutoMlFileUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class UnifiedFeatureFilesAggregator extends BaseFeatureFilesAggregator {

    private static final Attributes.Name CLASSIFIER_BUILDER_ATTRIBUTE_NAME = new Attributes.Name("classifierBuilderClass");

    private String builderClassName;

    public void setBuilderClassName(String builderClassName) {
        this.builderClassName = builderClassName;
    }

    @Override
    protected void aggregateToOneFeatureFile(Collection<File> featureFiles) {
        File featureFile = createFeatureFile();
        try {
            List<String> filePaths = featureFiles.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            AutoMlFileUtils.writeFilePaths(featureFile, filePaths);
        } catch (Exception e) {
            throw new SdkException("Error during feature file concatenation", e);
        }
    }

    @Override
    protected String getTrainingFilename() {
        return "unified.training";
    }

    @Override
    protected void writeAdditionalInfo() {
        // With a single argument, isNoneBlank skips the manifest for a null, empty or
        // whitespace-only name.
        if (StringUtils.isNoneBlank(builderClassName)) {
            try (FileOutputStream fos = new FileOutputStream(new File(outputFeatureFileFolder, "MANIFEST.MF"))) {
                Manifest manifest = new Manifest();
                Attributes mainAttributes = manifest.getMainAttributes();
                // Manifest-Version is set so the written manifest carries its standard version
                // header ahead of the custom attribute.
                mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                mainAttributes.put(CLASSIFIER_BUILDER_ATTRIBUTE_NAME, builderClassName);
                manifest.write(fos);
            } catch (IOException e) {
                throw new SdkException("Error writing additional info", e);
            }
        }
    }
}
