/*
 * Runs every document listed in an index file through a chain of processors. The file named by
 * trainingSetFolder holds one document path per line. Each path becomes a document definition and
 * is parsed, and the parsed document is passed to each processor in list order. autoMLProcessors,
 * parserConfigurationData and documentDefinitionGenerator are not assigned here, so they must be
 * set before execute runs. The processors are destroyed at the end whether or not processing
 * failed.
 */
package com.dorsadex.nlp.uima.workflow.model.pipeline;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public abstract class BaseFeatureExtractionTask extends BaseTask {

    @Parameter("autoMLDocumentParser")
    protected AutoMLDocumentParser parser;

    @Parameter("trainingSetFolder")
    protected String trainingSetFolder;

    protected List<AutoMLProcessor> autoMLProcessors;

    protected DocumentParserConfigurationData parserConfigurationData;
    protected DocumentDefinitionGenerator documentDefinitionGenerator;

    protected abstract AutoMLProcessor createFeatureExtractionProcessor(Map<String, Object> configuration);
    protected abstract AutoMLProcessor createSdkAnnotatorProcessor(Map<String, Object> configuration);

    public void execute() {
        try {
            List<Path> files = getTrainSetFileNames();
            // Stops at the first file that fails, so later files are not processed. An
            // SdkException passes through unchanged, and any other exception is wrapped with the
            // failing file's name.
            files.forEach(file -> {
                try {
                    Document document = parseDocument(file);
                    autoMLProcessors.forEach(p -> p.process(document));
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
            // In the finally block, so destroy is run on each processor after both success and
            // failure.
            taskFinish();
        }
    }

    protected List<Path> getTrainSetFileNames() throws IOException {
        Path input = Paths.get(trainingSetFolder);
        // trainingSetFolder is read as a text file, not listed as a directory. Each line, decoded
        // as UTF-8 by readAllLines, becomes one document path.
        return Files.readAllLines(input).stream().map(fileName -> Paths.get(fileName)).collect(Collectors.toList());
    }

    protected void taskFinish(){
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
    }

    protected List<AutoMLProcessor> initProcessors(Map<String, Object> configuration) {
        List<AutoMLProcessor> processors = new ArrayList<>();

        // Added first, so on each document the SDK annotator processor runs before the feature
        // extraction processor.
        processors.add(createSdkAnnotatorProcessor(configuration));
        processors.add(createFeatureExtractionProcessor(configuration));

        return processors;
    }

    protected Document parseDocument(Path file) throws IOException {
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file);
        return parser.process(documentDefinition, parserConfigurationData);
    }


    public static class Descriptor<T extends BaseFeatureExtractionTask> extends TaskDescriptor<T> {

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor() {
            super((Class<T>) BaseFeatureExtractionTask.class);
        }

        /**
         * Returns the raw Descriptor type, so the T of chained calls is lost.
         */
        public Descriptor trainingSetFolder(String value) {
            return (Descriptor) parameter("trainingSetFolder", value);
        }

        public Descriptor parser(AutoMLDocumentParser parser) {
            return (Descriptor) parameter("autoMLDocumentParser", parser);
        }
    }
}
