/*
 * Runs a chain of configured text preprocessors over every file in a source directory and writes
 * each result either to a separate output directory or back over the source file. `init`
 * deserializes the preprocessor list from a JSON string parameter, so it must run before
 * `execute`. Each file is first tried as a JSON document, whose text parts are processed one by
 * one. If that fails, the file is treated as plain text. `Descriptor` builds the parameters,
 * serializing a preprocessor list to the JSON string that `init` reads back.
 */
package com.dorsadex.nlp.uima.workflow.task;

import com.dorsadex.nlp.uima.api.parameter.sweeping.ParameterSpaceUtil;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.docparser.json.JsonDocument;
import com.dorsadex.nlp.uima.util.GsonUtils;
import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;

public class DocumentPreProcessingTask extends BaseTask {
    public static final String PARAM_DOCUMENTS_DIR = "documentsDir";
    private static final String PARAM_PROCESSED_DOCUMENTS_DIR = "processedDocumentsDir";

    @Parameter(PARAM_DOCUMENTS_DIR)
    private String sourceDocsDir;

    @Parameter(PARAM_PROCESSED_DOCUMENTS_DIR)
    private String processedDocsDir;

    @Parameter("preprocessorConfigurations")
    private String preprocessorConfigurations;

    /**
     * Built by `init` from `preprocessorConfigurations`; `processText` iterates it, so it stays
     * null until `init` has run.
     */
    private List<IPreprocessor> preprocessors;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The JSON configuration string is deserialized, then passed through `wrapAsList` to
        // obtain the list that `processText` applies in order.
        preprocessors = ParameterSpaceUtil.wrapAsList(JsonSerializationUtil.readObjectFromString(preprocessorConfigurations));
    }

    public void execute() {
        // `Files.list` yields only the direct entries of the directory, not nested ones, and
        // try-with-resources closes the stream; an exception on any file stops the remaining files
        // and surfaces wrapped in `SdkException`.
        try(Stream<Path> stream = Files.list(Paths.get(sourceDocsDir))) {
            stream.forEach(this::preprocess);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    protected void preprocess(Path sourceFile) {
        try {
            // The whole file is read into memory and decoded as UTF-8; the result is written back
            // with the same charset.
            String content = new String(Files.readAllBytes(sourceFile), StandardCharsets.UTF_8);
            String targetContent = getProcessedContent(content);
            Path targetFile = getTargetFile(sourceFile);
            FileUtils.writeStringToFile(targetFile.toFile(), targetContent, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SdkException(e);
        }
    }

    /**
     * Any exception from the JSON path, whether from parsing or from a preprocessor, makes the
     * entire raw content be processed as one plain-text string instead.
     */
    protected String getProcessedContent(String content) {
        String targetContent;
        try {
            targetContent = processJson(content);
        } catch (Exception e) {
            targetContent = processText(content);
        }
        return targetContent;
    }

    protected String processJson(String content) {
        JsonDocument document = GsonUtils.GSON.fromJson(content, JsonDocument.class);
        JsonDocument processedDocument = processTextParts(document);
        return GsonUtils.GSON.toJson(processedDocument);
    }

    protected JsonDocument processTextParts(JsonDocument document) {
        List<String> processedTextParts = new ArrayList<>();
        for (String text : document.getTextParts()) {
            processedTextParts.add(processText(text));
        }
        // The document's text parts are replaced by the processed ones in the same order, and the
        // same instance is returned for serialization.
        document.setTextParts(processedTextParts);
        return document;
    }

    /**
     * Preprocessors are applied in list order, each taking the previous output, so with A then B
     * the result is B(A(text)); an empty list returns the text unchanged.
     */
    protected String processText(String text) {
        String processedText = text;
        for (IPreprocessor preprocessor : preprocessors) {
            processedText = preprocessor.process(processedText);
        }
        return processedText;
    }

    protected Path getTargetFile(Path sourceFile) {
        // With no processed directory the source file is overwritten in place; otherwise the file
        // name is kept, e.g. source /docs/a.json with processedDocsDir /out gives /out/a.json.
        return processedDocsDir == null ? sourceFile : Paths.get(processedDocsDir, sourceFile.getFileName().toString());
    }

    public static class Descriptor extends TaskDescriptor<DocumentPreProcessingTask> {
        public Descriptor() {
            super(DocumentPreProcessingTask.class);
        }

        /**
         * Overridden only to narrow the return type so calls on `Descriptor` can be chained.
         */
        @Override
        public Descriptor parameter(String name, Object value) {
            return (Descriptor) super.parameter(name, value);
        }

        public Descriptor sourceDocumentsDir(String docsDir) {
            return parameter(PARAM_DOCUMENTS_DIR, docsDir);
        }

        public Descriptor processedDocumentsDir(String processedDocsDir) {
            return parameter(PARAM_PROCESSED_DOCUMENTS_DIR, processedDocsDir);
        }

        public Descriptor preprocessorConfigurations(String preprocessorConfigurations) {
            return parameter("preprocessorConfigurations", preprocessorConfigurations);
        }

        /**
         * The list is serialized to the JSON string that `init` deserializes; the return value of
         * the string overload is not used, so `this` is returned for chaining.
         */
        public Descriptor preprocessorConfigurations(List<IPreprocessor> preProcessors) {
            try {
                preprocessorConfigurations(JsonSerializationUtil.writeObjectToString(preProcessors));
            } catch (IOException e) {
                throw new SdkException(e);
            }
            return this;
        }
    }
}
