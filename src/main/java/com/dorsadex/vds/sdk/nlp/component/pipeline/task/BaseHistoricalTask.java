/*
 * Reads a directory of annotated HTML files, collects each element whose class attribute equals
 * extraction-tag as a GoldData record, and hands all documents to a subclass's process in one
 * call. init must run before execute: it resolves inputDir, creates the lookup directory under
 * outputDir, and publishes resourcesPath in the shared ComponentContext when one was given.
 * execute parses every listed file through findGoldData and only then calls process. Descriptor is
 * a fluent builder whose inputDir, outputDir, resourcesDir and fields setters use the same names
 * as the @Parameter fields.
 */
package com.dorsadex.vds.sdk.nlp.component.pipeline.task;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.uima.util.DocumentParserUtils;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.ComponentContext;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class BaseHistoricalTask extends BaseTask {

    public static final String PARAM_RESOURCES_DIR = "resourcesDir";

    @Parameter("inputDir")
    protected String inputDir;

    @Parameter("outputDir")
    protected String outputDir;

    @Parameter(BaseHistoricalTask.PARAM_RESOURCES_DIR)
    protected String resourcesDir;

    @Parameter("fields")
    protected List<FieldInfo> fields;

    /**
     * Points at the resources/lookup subdirectory, not at outputDir itself, and stays null until
     * init runs.
     */
    protected Path outputDirPath;
    protected Path inputDirPath;

    @Override
    public void init(Map<String, Object> parameters) throws Exception {
        super.init(parameters);
        // Lookup resources are written under outputDir/resources/lookup/. createDirectories does
        // not fail if the directory already exists.
        outputDirPath = Paths.get(outputDir + "/resources/lookup/");
        try {
            Files.createDirectories(outputDirPath);
        } catch (IOException e) {
            // The checked IOException is wrapped in SdkException, so init fails instead of leaving
            // outputDirPath without a directory behind it.
            throw new SdkException(e);
        }
        // A null inputDir makes Paths.get throw here, so init fails before execute can run.
        inputDirPath = Paths.get(inputDir);
        // resourcesPath is set in the shared context only when resourcesDir was supplied.
        if(resourcesDir != null) {
            ComponentContext.getInstance().setParameter("resourcesPath", Paths.get(resourcesDir));
        }
    }


    public void execute() {
        // Lists only the top level of inputDir, in no guaranteed order. try-with-resources closes
        // the directory stream.
        try (Stream<Path> paths = Files.list(inputDirPath)) {
            List<DocumentGoldData> docs = new ArrayList<>();
            // Every file is parsed before process runs, so one unreadable file aborts the whole
            // batch.
            for (Path path : paths.collect(Collectors.toList())) {
                // An SdkException thrown by findGoldData is caught below and wrapped in a second
                // SdkException.
                docs.add(findGoldData(path));
            }
            process(docs);
        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * Receives one DocumentGoldData per listed path, in listing order, or an empty list when
     * inputDir has no entries.
     */
    protected abstract void process(List<DocumentGoldData> goldData);

    /**
     * For example, <span class="extraction-tag" data-value="42" data-field="x">total 42</span>
     * yields text "total 42", type "span", entityText "42" and attributes {data-field=x}.
     */
    protected DocumentGoldData findGoldData(Path f) {
        try {
            String html = DocumentParserUtils.getFileContent(f);
            Document document = Jsoup.parse(html);
            List<GoldData> goldDataList = new ArrayList<>();
            // The whole class attribute must equal extraction-tag, so tags carrying extra classes
            // are not picked up.
            Elements elements = document.select("*[class=extraction-tag]");

            for (Element element : elements) {
                Map<String, String> dataAttrs = new HashMap<>();
                for (Attribute attr : element.attributes()) {
                    String key = attr.getKey();
                    if (!"class".equals(key)) {
                        // The default jsoup HTML parser lowercases attribute names, so a key
                        // written as Data-Value still matches data-value below.
                        dataAttrs.put(key, attr.getValue());
                    }
                }

                // Joins the text of the element and all its descendants, with whitespace
                // normalized by jsoup.
                String text = element.text();
                // The tag name, as normalized by jsoup, becomes the GoldData type.
                String type = element.tagName();
                // data-value becomes the entity text ("" when absent) and is removed, so the
                // remaining map holds only the other non-class attributes.
                String entityText = dataAttrs.remove("data-value");
                if (entityText == null) {
                    entityText = "";
                }

                GoldData goldData = new GoldData(text, type, entityText, dataAttrs);
                goldDataList.add(goldData);
            }

            return new DocumentGoldData(goldDataList);

        } catch (Exception e) {
            throw new SdkException(e);
        }
    }

    /**
     * The static factory lets callers get a typed Descriptor without spelling out the type
     * argument.
     */
    public static <T extends BaseHistoricalTask> Descriptor<T> descriptor(Class<T> type) {
        return new Descriptor<>(type);
    }

    public static class Descriptor<T extends BaseHistoricalTask> extends TaskDescriptor<T> {

        public Descriptor(Class<T> type) {
            super(type);
        }

        /**
         * Each setter records one named parameter and returns this descriptor, so calls can be
         * chained.
         */
        public Descriptor<T> inputDir(String inputDir) {
            return (Descriptor<T>) parameter("inputDir", inputDir);
        }

        public Descriptor<T> outputDir(String outputDir) {
            return (Descriptor<T>) parameter("outputDir", outputDir);
        }

        public Descriptor<T> resourcesDir(String resourcesDir) {
            return (Descriptor<T>) parameter(BaseHistoricalTask.PARAM_RESOURCES_DIR, resourcesDir);
        }

        public Descriptor<T> fields(List<FieldInfo> fields) {
            return (Descriptor<T>) parameter("fields", fields);
        }

        public Descriptor<T> ensembleSubModelsIds(Collection<String> ensembleSubModelsIds) {
            return (Descriptor<T>) parameter("ensembleSubModelsIds", ensembleSubModelsIds);
        }

        public Descriptor<T> submodelsResultsDir(String submodelsResultsDir) {
            return (Descriptor<T>) parameter("submodelsResultsDir", submodelsResultsDir);
        }

        /**
         * The parser is stored under the key autoMLDocumentParser, not under the method name.
         */
        public Descriptor<T> parser(AutoMLDocumentParser parser) {
            return (Descriptor<T>) parameter("autoMLDocumentParser", parser);
        }

    }

}
