/*
 * Parses every file in a source folder into a document and passes each document to a set of
 * metadata writers, which write into a destination folder. init must run before execute. It lets
 * the subclass set parser configuration data and then creates the writers from the configured
 * classes plus the subclass's gold writer class. The inputs are task parameters stored under the
 * PARAM_ keys, and the nested Descriptor sets them by chained calls.
 */
package com.dorsadex.automl.search.custom.pipeline.python.task;

import com.google.common.collect.Lists;
import com.dorsadex.automl.search.custom.DocumentMetadataWriter;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.api.writer.FeatureFileUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

/**
 * Base class to output document metadata.
 */
public abstract class BaseDocumentMetadataWriteTask extends BaseTask {

    public static final String PARAM_DOCUMENT_PARSER = "documentParser";

    public static final String PARAM_SOURCE_FOLDER = "sourceFolder";

    public static final String PARAM_DESTINATION_FOLDER = "destinationFolder";

    public static final String PARAM_PREPROCESSORS = "preProcessors";

    public static final String PARAM_METADATA_WRITER_CLASSES = "metadataWriterClasses";

    @Parameter(PARAM_DOCUMENT_PARSER)
    protected AutoMLDocumentParser parser;

    @Parameter(PARAM_SOURCE_FOLDER)
    private String sourceFolder;

    @Parameter(PARAM_DESTINATION_FOLDER)
    private String destinationFolder;

    @Parameter(PARAM_PREPROCESSORS)
    protected List<IPreprocessor> preProcessors;

    @Parameter(PARAM_METADATA_WRITER_CLASSES)
    private List<Class<? extends DocumentMetadataWriter>> metadataWriterClasses;

    /**
     * Stays null unless the subclass's initParserConfigurationData assigns it. The same value is
     * passed to the parser for every document.
     */
    protected DocumentParserConfigurationData parserConfigurationData;
    private DocumentDefinitionGenerator documentDefinitionGenerator = new DocumentDefinitionGenerator();
    /**
     * Filled only by initMetadataWriters, so execute depends on init having run first.
     */
    private List<DocumentMetadataWriter> metadataWriters;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // Parser configuration is prepared before the writers are built. Writer creation reads
        // metadataWriterClasses and asks the subclass for its gold writer class.
        initParserConfigurationData();
        initMetadataWriters();
    }

    public void execute() {
        // listFiles returns null when the source path is missing or is not a directory. In that
        // case execute returns without creating the destination folder.
        File[] documentPaths = Paths.get(sourceFolder).toFile().listFiles();
        File destinationDir = Paths.get(destinationFolder).toFile();
        if (documentPaths == null) {
            return;
        }

        // The destination is created only after a listing succeeds. The boolean result of mkdirs
        // is ignored.
        destinationDir.mkdirs();

        for (File documentFile : documentPaths) {
            try {
                // Any IOException while parsing stops the whole loop. It is rethrown as an
                // SdkException naming the failing file, so later files are not processed.
                Document document = parseDocument(documentFile.toPath());
                ((AutoMLDocument) document).getMode().showGoldElements(true);
                // Every writer receives the same parsed document and destination path, in list
                // order, so the gold writer runs last.
                metadataWriters.forEach(md -> md.process(document, destinationDir.toPath()));
            } catch (IOException e) {
                throw new SdkException(String.format("Failed to parse document: %s", documentFile.getPath()), e);
            }
        }
    }

    /**
     * Prepares a value for <code>parserConfigurationData</code> parameter (by
     * default it's <code>null</code>).
     */
    protected abstract void initParserConfigurationData();

    /**
     * Provides gold entity {@link DocumentMetadataWriter} class, that will be
     * applied during the task execution. All custom {@link DocumentMetadataWriter}
     * classes will be added if available.
     */
    protected abstract Class<? extends DocumentMetadataWriter> getGoldMetadataWriterClass();

    private Document parseDocument(Path file) throws IOException {
        // Keeps only the bare file name of the listed entry, maps it through
        // restoreOriginalFileName, and resolves the result against sourceFolder again. The parsed
        // file may therefore differ in name from the listed one.
        Path documentPath = Paths.get(sourceFolder,
                FeatureFileUtils.restoreOriginalFileName(FilenameUtils.getName(file.toString())));
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(documentPath);
        return parser.process(documentDefinition, parserConfigurationData);
    }

    private void initMetadataWriters() {
        // A missing parameter becomes an empty list, so the gold writer class is still added.
        if (metadataWriterClasses == null) {
            metadataWriterClasses = Lists.newArrayList();
        }
        // Appends to the configured list itself rather than to a copy, placing the gold writer
        // class last.
        metadataWriterClasses.add(getGoldMetadataWriterClass());
        metadataWriters = Lists.newArrayListWithCapacity(metadataWriterClasses.size());
        metadataWriterClasses.forEach(clazz -> {
            try {
                // Each class needs an accessible no-argument constructor. Reflection failures are
                // wrapped in an SdkException, which aborts init.
                metadataWriters.add(clazz.newInstance());
            } catch (InstantiationException | IllegalAccessException e) {
                throw new SdkException("Failed to create document metadata writer", e);
            }
        });
    }

    /**
     * Fluent builder for the task parameters. Each method stores one value under its PARAM_ key
     * and casts the result back to Descriptor<T> so calls can be chained.
     */
    public abstract static class Descriptor<T extends BaseDocumentMetadataWriteTask> extends TaskDescriptor<T> {

        public Descriptor(Class<T> clazz) {
            super(clazz);
        }

        public Descriptor<T> documentParser(AutoMLDocumentParser parser) {
            return (Descriptor<T>) parameter(PARAM_DOCUMENT_PARSER, parser);
        }

        public Descriptor<T> sourceFolder(String value) {
            return (Descriptor<T>) parameter(PARAM_SOURCE_FOLDER, value);
        }

        public Descriptor<T> destinationFolder(String value) {
            return (Descriptor<T>) parameter(PARAM_DESTINATION_FOLDER, value);
        }

        public Descriptor<T> preProcessors(List<IPreprocessor> value) {
            return (Descriptor<T>) parameter(PARAM_PREPROCESSORS, value);
        }

        public Descriptor<T> metadataWriterClasses(List<Class<? extends DocumentMetadataWriter>> value) {
            return (Descriptor<T>) parameter(PARAM_METADATA_WRITER_CLASSES, value);
        }
    }
}
