/*
 * Aggregates feature files by reference: instead of joining their contents, it writes their
 * absolute paths into "unified.training" in the output folder, passing the seed along. When a
 * builder class name is set, it also writes a MANIFEST.MF there that names this class under the
 * "classifierBuilderClass" main attribute.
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
    protected void aggregateToOneFeatureFile(Collection<File> featureFilesList) {
        File featureFileFile = createFeatureFile();

        try {
            List<String> pathsList = featureFilesList.stream()
                    .map(File::getAbsolutePath)
                    .collect(Collectors.toList());

            // Absolute paths keep the list usable whatever the reader's working directory.
            AutoMlFileUtils.writeFilePaths(featureFileFile, pathsList, seed);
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
        // With one argument, isNoneBlank rejects null, empty and whitespace-only names, so no
        // manifest is written then.
        if (StringUtils.isNoneBlank(builderClassName)) {
            // Replaces any existing MANIFEST.MF; try-with-resources closes the stream even when
            // writing fails.
            try (FileOutputStream hpoFile = new FileOutputStream(new File(outputFeatureFileFolder, "MANIFEST.MF"))) {
                Manifest manifest = new Manifest();
                Attributes mainAttributes = manifest.getMainAttributes();
                mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                mainAttributes.put(CLASSIFIER_BUILDER_ATTRIBUTE_NAME, builderClassName);

                manifest.write(hpoFile);
            } catch (IOException e) {
                throw new SdkException("Error writing additional info", e);
            }
        }
    }

}
