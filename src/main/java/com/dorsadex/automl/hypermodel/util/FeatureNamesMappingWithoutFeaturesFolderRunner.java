/*
 * Supplies feature names for the mapping report by recomputing them: every training document is
 * parsed, annotated and passed through the model's configured feature extractors. Construction
 * reads the training configuration from config/parameters.json, next to the model folder. It then
 * sets up the parser, the preprocessors, the annotator processor, the extractor list and the
 * element class the extractors work on. getFeatureNames walks the training set and initialises the
 * processor once. For each file it parses, annotates and extracts, giving every extractor a full
 * init-to-destroy lifecycle per document. The processor is destroyed at the end, even when a file
 * fails.
 */
package com.dorsadex.automl.hypermodel.util;

import com.dorsadex.automl.hypermodel.classify.multi.BaseMultiClassClassificationHypermodel;
import com.dorsadex.automl.hypermodel.ie.IeGenericSe20Hypermodel;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.nlp.uima.workflow.task.meta.SdkAnnotatorProcessor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IllegalConfigurationException;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class FeatureNamesMappingWithoutFeaturesFolderRunner<T extends Element> extends BaseFeatureNamesMapping {
    /**
     * Subfolder of modelPath that extractors receive as languageModelFolder for multi-class
     * classification models.
     */
    private static final String LANGUAGE_MODEL_FOLDER = "languageModel";

    private final Hypermodel model;
    private final Path trainingSetFolder;

    /**
     * Element type the extractors run on. It is read from the configuration, defaults to Token,
     * and is forced to Content for multi-class classification models.
     */
    private Class<T> focusClass;
    private List<FeatureExtractor<T>> featureExtractors;
    private AutoMLProcessor processor;
    private AutoMLDocumentParser parser;
    private DocumentParserConfigurationData parserConfigurationData;
    /**
     * Extra init parameters for the extractors; each extractor receives its own copy.
     */
    private final Map<String, String> initParams = new HashMap<>();

    public FeatureNamesMappingWithoutFeaturesFolderRunner(FeatureNamesMappingWithoutFeaturesFolderRunner.Builder builder) {
        super(builder);
        this.trainingSetFolder = builder.trainingSetFolder;
        this.model = builder.model;
        // Components are set up eagerly, so the model must be set on the builder and the
        // configuration file must exist before build() is called; otherwise construction throws.
        initComponents();
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {
        Map<String, Object> parameters = new HashMap<>();
        // The hypermodel's class name is the only parameter passed when asking the model for its
        // fixed parser and preprocessor settings.
        parameters.put("hyperModelClass", this.model.getClass().getName());

        Map<String, Object> configuration = loadConfigurationFromFile(getConfigurationFile());
        // These casts are unchecked, so a configuration value of the wrong element type shows up
        // only later, where the value is used.
        focusClass = (Class<T>) configuration.getOrDefault("focusTClass", Token.class);
        List<Annotator<Document>> annotators = (List<Annotator<Document>>)configuration.get("annotators");
        featureExtractors = (List<FeatureExtractor<T>>) configuration.get("FE");

        this.parser = model.getFixedConfigurationData(parameters).getAutoMlParser();
        this.parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .preProcessors(model.getFixedConfigurationData(parameters).getPreProcessors())
                .build();
        this.processor = createSdkAnnotatorProcessor(annotators);

        // This branch runs after the configuration is read and overrides the configured focus
        // class. Multi-class classification models therefore extract on Content elements, with the
        // language model folder passed as an init parameter.
        if (model instanceof BaseMultiClassClassificationHypermodel) {
            String languageModelFolder = getLanguageModelFolder();
            this.focusClass = (Class<T>) Content.class;
            this.initParams.put("languageModelFolder", languageModelFolder);
        }
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> loadConfigurationFromFile(File configurationFile) {
        try (InputStream stream = new BufferedInputStream(new FileInputStream(configurationFile))) {
            return (Map<String, Object>) JsonSerializationUtil.readObject(stream);
        } catch (IOException e) {
            throw new IllegalConfigurationException(e);
        }
    }

    private File getConfigurationFile() {
        // For modelPath /runs/a/model this resolves to /runs/a/config/parameters.json, a sibling
        // of the model folder.
        return modelPath.getParent().resolve("config").resolve("parameters.json").toFile();
    }

    private String getLanguageModelFolder() {
        return modelPath.resolve(LANGUAGE_MODEL_FOLDER).toString();
    }

    /**
     * Builds a document definition from the file and parses it with the model's parser and
     * preprocessors. extractFeatures later casts the result to AutoMLDocument.
     */
    private Document parseDocument(Path file) throws IOException {
            DocumentDefinitionGenerator documentDefinitionGenerator = new DocumentDefinitionGenerator();
            DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file);
            return  parser.process(documentDefinition, parserConfigurationData);
    }

    private List<Path> getTrainSetFileNames() throws IOException {
        // Walks the training folder recursively and keeps only regular files, so nested documents
        // are included and folders themselves are skipped.
        try (Stream<Path> filePaths = Files.walk(trainingSetFolder)) {
            return filePaths.
                    filter(p -> p.toFile().isFile())
                    .collect(Collectors.toList());
        }
    }

    @Override
    protected Set<String> getFeatureNames() {
        Set<String> dataSetFeatureNames = new HashSet<>();
        try {
        List<Path> files = getTrainSetFileNames();
        // The processor is initialised once for all files, and each document is annotated before
        // its features are extracted.
        LifecycleEventExecutor.getInstance().executeInit(processor, Collections.emptyMap());
        files.forEach(file -> {
            try {
                Document document = parseDocument(file);
                processor.process(document);
                dataSetFeatureNames.addAll(extractFeatures(featureExtractors, focusClass, document));
            } catch (SdkException e) {
                throw e;
            } catch (Exception e) {
                throw new SdkException("Error processing file:" + file.toFile().getName(), e);
            }
        });
    } catch (SdkException e) {
        throw e;
    } catch (Exception e) {
        throw new SdkException(e);
    } finally {
        LifecycleEventExecutor.getInstance().executeDestroy(processor, Collections.emptyMap());
    }
    return dataSetFeatureNames;
    }

    private Set<String> extractFeatures(FeatureExtractor<T> extractor, Class<T> focusClass, Document document) {
        LifecycleEventExecutor lifecycleEventExecutor = LifecycleEventExecutor.getInstance();
        AutoMLDocument ieDocument = (AutoMLDocument) document;

        DefaultCacheBuilder indexBuilder = new DefaultCacheBuilder();
        // Each extractor gets a fresh copy of initParams, so the shared map is never handed out.
        // The indexes the extractor declares are then loaded into the document cache before
        // onDocumentStart, so they are ready when extraction begins.
        lifecycleEventExecutor.executeInit(extractor, new HashMap<>(initParams), indexBuilder, focusClass);
        indexBuilder.addIndexData(lifecycleEventExecutor.findIndexes(extractor.getClass()), focusClass);
        ieDocument.initializeCache(indexBuilder.getIndexes());

        lifecycleEventExecutor.executeOnDocumentStart(extractor, ieDocument, focusClass);

        Set<String> featuresNames = new HashSet<>();
        // Features are extracted for every element of the focus class. Only their names are kept,
        // so repeated names collapse.
        Collection<T> elements = ieDocument.findAll(focusClass);
        elements.forEach(element -> {
            Collection<Feature> extractedFeatures = extractor.extract(ieDocument, element);
            featuresNames.addAll(extractedFeatures.stream().map(Feature::getName).collect(Collectors.toSet()));
        });

        // Complete and destroy close this extractor's lifecycle for this document before the next
        // extractor or document starts a new one.
        lifecycleEventExecutor.executeOnDocumentComplete(extractor, ieDocument, focusClass);
        lifecycleEventExecutor.executeDestroy(extractor, ieDocument, focusClass);
        return featuresNames;
    }

    /**
     * Runs each extractor, in list order, over the same document and merges their name sets.
     */
    private Set<String> extractFeatures(List<FeatureExtractor<T>> extractors, Class<T> focusClass, Document document) {
        Set<String> featuresNames = new HashSet<>();
        extractors.forEach(featureExtractor -> featuresNames.addAll(extractFeatures(featureExtractor, focusClass, document)));
        return featuresNames;
    }

    private AutoMLProcessor createSdkAnnotatorProcessor(List<Annotator<Document>> annotators) {
        // Builds the processor that applies the configured annotators to each parsed document,
        // with interruption on timeout turned on.
        return new SdkAnnotatorProcessor.Builder()
                .annotators(annotators)
                .interruptOnTimeout(true)
                .build();
    }

    public static class Builder extends BaseFeatureNamesMapping.Builder<FeatureNamesMappingWithoutFeaturesFolderRunner.Builder> {
        private Path trainingSetFolder;
        private Hypermodel model;

        public Builder trainingSetFolder(Path trainingSetFolder) {
            this.trainingSetFolder = trainingSetFolder;
            return this;
        }

        public FeatureNamesMappingWithoutFeaturesFolderRunner.Builder model(Hypermodel model) {
            this.model = model;
            return this;
        }

        @Override
        public FeatureNamesMappingWithoutFeaturesFolderRunner<?> build() {
            return new FeatureNamesMappingWithoutFeaturesFolderRunner<>(this);
        }
    }

    /**
     * Builds the runner, which loads the configuration at once, and writes features_mapping.csv
     * under outputPath.
     */
    public static void main(String[] args) throws IOException {
        ///////////// CONFIGURABLE PART ///////////
        Hypermodel model = new IeGenericSe20Hypermodel();
        Path trainingSetFolder = Paths.get("path to training set folder");
        Path trainedModelPath = Paths.get("path to trained model folder");
        Path outputPath = Paths.get("path to folder where report will be saved");


        FeatureNamesMappingWithoutFeaturesFolderRunner<?> runner = new FeatureNamesMappingWithoutFeaturesFolderRunner.Builder()
                .modelPath(trainedModelPath)
                .model(model)
                .trainingSetFolder(trainingSetFolder)
                .build();

        runner.printFeatureNamesMapping(outputPath);

        logger.info("Completed.");
    }
}
