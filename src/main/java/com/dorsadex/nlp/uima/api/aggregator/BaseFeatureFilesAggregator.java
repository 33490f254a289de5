/*
 * Merges per-document feature output into one training location for a single CAS: initialize may
 * build a ClearTK classifier builder from the configured data writer, and process then rebuilds
 * the output folder. Process lists the feature files, records their count in a DocumentsMetaData
 * annotation, orders them, merges them into one file named by the subclass and writes extra info
 * beside it. Subclasses supply the file name and may replace the merge, extra-info and builder
 * steps.
 */
package com.dorsadex.nlp.uima.api.aggregator;

import com.dorsadex.nlp.uima.types.DocumentsMetaData;
import com.dorsadex.nlp.uima.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.apache.commons.io.filefilter.FalseFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.uima.UimaContext;
import org.apache.uima.analysis_engine.AnalysisEngineProcessException;
import org.apache.uima.fit.component.JCasAnnotator_ImplBase;
import org.apache.uima.fit.descriptor.ConfigurationParameter;
import org.apache.uima.fit.factory.initializable.InitializableFactory;
import org.apache.uima.jcas.JCas;
import org.apache.uima.resource.ResourceInitializationException;
import org.cleartk.ml.jar.DirectoryDataWriter;
import org.cleartk.ml.jar.JarClassifierBuilder;

@Deprecated
public abstract class BaseFeatureFilesAggregator extends JCasAnnotator_ImplBase {

    /**
     * Parameter names double as the keys descriptors use, so renaming them breaks existing
     * configurations.
     */
    public static final String PARAM_INPUT_FEATURE_FILES_FOLDER = "inputFeatureFilesFolder";
    public static final String PARAM_OUTPUT_FEATURE_FILE_FOLDER = "outputFeatureFileFolder";
    public static final String PARAM_DATA_WRITER_CLASS = "dataWriterClass";

    @ConfigurationParameter(name = PARAM_INPUT_FEATURE_FILES_FOLDER, mandatory = true,
            description = "input folder with feature files pre doc")
    protected File inputFeatureFilesFolder;

    @ConfigurationParameter(name = PARAM_OUTPUT_FEATURE_FILE_FOLDER, mandatory = true,
            description = "output folder with single feature file")
    protected File outputFeatureFileFolder;

    @ConfigurationParameter(name = PARAM_DATA_WRITER_CLASS, mandatory = true,
            description = "DataWriter class")
    protected Class dataWriterClass;

    /**
     * Stays null unless dataWriterClass is a DirectoryDataWriter; writeAdditionalInfo checks for
     * that.
     */
    private JarClassifierBuilder builder;

    @Override
    public void initialize(UimaContext context) throws ResourceInitializationException {
        super.initialize(context);
        initializeClassifierBuilder(context);
    }

    @Override
    public void process(JCas jCas) throws AnalysisEngineProcessException {
        // A missing input only logs an error, so no DocumentsMetaData annotation is added and
        // nothing is written.
        if (inputFeatureFilesFolder.exists()) {
            try {
                // Clearing the output folder first means each call rebuilds it from scratch, so a
                // stale training file or builder info from an earlier run cannot survive.
                FileUtils.deleteFolderIfExists(outputFeatureFileFolder);
            } catch (IOException e) {
                throw new AnalysisEngineProcessException(e);
            }
            outputFeatureFileFolder.mkdir();

            Collection<File> featureFiles = getFeatureFiles();
            createDocumentsMetadataAnnotation(jCas, featureFiles);
            // writeAdditionalInfo must run after the folder is recreated, or the deletion above
            // would remove what it writes.
            aggregateToOneFeatureFile(changeFeatureFilesOrder(featureFiles));
            writeAdditionalInfo();
        } else {
            getLogger().error("No file or folder " + inputFeatureFilesFolder);
        }
    }

    public void createDocumentsMetadataAnnotation(JCas jCas, Collection<File> featureFileCollection) {
        DocumentsMetaData documentsMetaData = new DocumentsMetaData(jCas);
        // The count is the number of listed entries, whether they came from a directory listing or
        // from lines of a list file.
        documentsMetaData.setNumOfDocs(featureFileCollection.size());
        documentsMetaData.addToIndexes();
    }

    protected abstract String getTrainingFilename();

    protected void writeAdditionalInfo() {
        if (builder != null) {
            try {
                builder.saveToTrainingDirectory(outputFeatureFileFolder);
            } catch (IOException e) {
                getLogger().error("Exception during writing additionl info", e);
            }
        }
    }

    /**
     * Sorting by String.hashCode of the name gives an order that repeats across runs but is
     * generally not alphabetical; names "b" (98) and "a" (97) come out as "a", "b", and equal
     * hashes keep their listing order.
     */
    protected Collection<File> changeFeatureFilesOrder(Collection<File> featureFileList) {
        return featureFileList.stream().sorted(Comparator.comparingInt(f -> f.getName().hashCode()))
                .collect(Collectors.toList());
    }

    protected void aggregateToOneFeatureFile(Collection<File> fileList) throws AnalysisEngineProcessException {
        File featureFile = createFeatureFile();
        try {
            // Content is joined in the order given, which is why changeFeatureFilesOrder runs
            // before this.
            FileConcatenateUtils.concatenate(fileList, featureFile);
        } catch (Exception e) {
            getLogger().error("Error during feature file concatenation", e);
            throw new AnalysisEngineProcessException(e);
        }
    }

    protected void initializeClassifierBuilder(UimaContext context) throws ResourceInitializationException {
        try {
            // The writer class needs a public constructor taking a File; any reflection or init
            // failure is wrapped in ResourceInitializationException.
            if (DirectoryDataWriter.class.isAssignableFrom(dataWriterClass)) {
                DirectoryDataWriter dataWriter = (DirectoryDataWriter) dataWriterClass
                        .getConstructor(File.class).newInstance(outputFeatureFileFolder);
                // Injects the writer's own configuration parameters from the same UIMA context
                // before asking it for a builder.
                InitializableFactory.initialize(dataWriter, context);
                builder = dataWriter.getClassifierBuilder();
                dataWriter.finish();
            }
        } catch (Exception e) {
            throw new ResourceInitializationException(e);
        }
    }

    /**
     * A directory yields its visible files at the top level only, because FalseFileFilter stops
     * recursion; any other path is read as a UTF-8 list with one file path per line.
     */
    protected Collection<File> getFeatureFiles() throws AnalysisEngineProcessException {
        if (inputFeatureFilesFolder.isDirectory()) {
            return org.apache.commons.io.FileUtils.listFiles(inputFeatureFilesFolder, HiddenFileFilter.VISIBLE,
                    FalseFileFilter.INSTANCE);
        } else {
            try {
                return org.apache.commons.io.FileUtils.readLines(inputFeatureFilesFolder, StandardCharsets.UTF_8)
                        .stream().map(File::new).collect(Collectors.toList());
            } catch (IOException e) {
                throw new AnalysisEngineProcessException(e);
            }
        }
    }

    /**
     * An existing file is reused as is; the parent always exists here because the file is built
     * with the output folder as parent.
     */
    protected File createFeatureFile() throws AnalysisEngineProcessException {
        File featureFile = new File(outputFeatureFileFolder, getTrainingFilename());
        if (!featureFile.exists()) {
            try {
                featureFile.getParentFile().mkdirs();
                featureFile.createNewFile();
            } catch (IOException e) {
                getLogger().error(e.getMessage(), e);
                throw new AnalysisEngineProcessException(e);
            }
        }
        return featureFile;
    }

}
