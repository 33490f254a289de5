/*
 * Replaces the base merge: instead of concatenating feature files it writes a list of their
 * absolute paths into "unified.training", and in place of a ClearTK builder it writes a
 * MANIFEST.MF naming the classifier builder class. The nested Builder produces analysis engine
 * descriptions with the data writer and builder-name parameters preset, so callers supply only the
 * two folders.
 */
package com.dorsadex.nlp.uima.api.aggregator;

import com.dorsadex.nlp.uima.api.component.DescriptionBuilder;
import com.dorsadex.nlp.uima.api.writer.UnifiedEncodedDataWriter;
import com.dorsadex.nlp.uima.api.writer.UnifiedStringOutcomeClassifierBuilder;
import com.dorsadex.nlp.uima.types.DocumentsMetaData;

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
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.TypeSystemDescriptionFactory;
import org.apache.uima.resource.ResourceInitializationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class UnifiedFeatureFilesAggregator extends BaseFeatureFilesAggregator {

    private static final Logger logger = LoggerFactory.getLogger(UnifiedFeatureFilesAggregator.class);

    /**
     * Custom manifest key read alongside Manifest-Version to find the classifier builder.
     */
    private static final Attributes.Name CLASSIFIER_BUILDER_ATTRIBUTE_NAME =
            new Attributes.Name("classifierBuilderClass");
    public static final String PARAM_CLASSIFIER_BUILDER_NAME = "classifierBuilderName";

    @ConfigurationParameter(name = PARAM_CLASSIFIER_BUILDER_NAME, mandatory = true,
            description = "Classifier builder class name")
    private String builderClassName;

    /**
     * Shortcut for the default Builder; both folder parameters are mandatory, so this sets
     * everything required.
     */
    public static AnalysisEngineDescription getDescription(String inputFolder, String outputFolder)
            throws ResourceInitializationException {
        return new Builder().inputFolder(inputFolder).outputFolder(outputFolder).build();
    }

    @Override
    protected void aggregateToOneFeatureFile(Collection<File> fileList) throws AnalysisEngineProcessException {
        File featureFile = createFeatureFile();
        try {
            // Absolute paths keep the list valid wherever it is read from, since the input may
            // have been given as relative paths.
            List<String> fileNames = fileList.stream().map(File::getAbsolutePath).collect(Collectors.toList());
            // Files.write with no options creates or truncates the file and writes one UTF-8 line
            // per path.
            Files.write(featureFile.toPath(), fileNames);
        } catch (Exception e) {
            getLogger().error("Error during feature file concatenation", e);
            throw new AnalysisEngineProcessException(e);
        }
    }

    @Override
    protected String getTrainingFilename() {
        return "unified.training";
    }

    @Override
    protected void writeAdditionalInfo() {
        // With a blank builder name no manifest is written and the step silently does nothing.
        if (StringUtils.isNoneBlank(builderClassName)) {
            try (FileOutputStream fos = new FileOutputStream(new File(outputFeatureFileFolder, "MANIFEST.MF"))) {
                Manifest manifest = new Manifest();
                Attributes mainAttributes = manifest.getMainAttributes();
                mainAttributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
                mainAttributes.put(CLASSIFIER_BUILDER_ATTRIBUTE_NAME, builderClassName);
                manifest.write(fos);
            } catch (IOException e) {
                // Write failures are only logged, so processing still succeeds without a manifest.
                logger.error("Error writing additional info", e);
            }
        }
    }

    /**
     * Left empty so no data writer is instantiated at initialize; the base builder stays null and
     * the manifest above takes its place.
     */
    @Override
    protected void initializeClassifierBuilder(UimaContext context) throws ResourceInitializationException {
    }

    public static class Builder<T extends UnifiedFeatureFilesAggregator> extends DescriptionBuilder<T> {

        /**
         * Both constructors preset the data writer and builder name, so only the folders remain to
         * be set.
         */
        public Builder() {
            super((Class<T>) UnifiedFeatureFilesAggregator.class);
            addParam(PARAM_DATA_WRITER_CLASS, UnifiedEncodedDataWriter.class);
            addParam(PARAM_CLASSIFIER_BUILDER_NAME, UnifiedStringOutcomeClassifierBuilder.class);
        }

        public Builder(Class<T> aClass) {
            super(aClass);
            addParam(PARAM_DATA_WRITER_CLASS, UnifiedEncodedDataWriter.class);
            addParam(PARAM_CLASSIFIER_BUILDER_NAME, UnifiedStringOutcomeClassifierBuilder.class);
        }

        /**
         * Narrows the return type so calls can chain into inputFolder and outputFolder.
         */
        @Override
        public Builder addParam(String name, Object value) {
            return (Builder) super.addParam(name, value);
        }

        public Builder inputFolder(String inputFolder) {
            return addParam(PARAM_INPUT_FEATURE_FILES_FOLDER, inputFolder);
        }

        public Builder outputFolder(String outputFolder) {
            return addParam(PARAM_OUTPUT_FEATURE_FILE_FOLDER, outputFolder);
        }

        @Override
        public AnalysisEngineDescription build() throws ResourceInitializationException {
            // The type system must include DocumentsMetaData because process adds that annotation
            // to the CAS.
            return super.build(
                    TypeSystemDescriptionFactory.createTypeSystemDescription(DocumentsMetaData.class.getName()));
        }
    }
}
