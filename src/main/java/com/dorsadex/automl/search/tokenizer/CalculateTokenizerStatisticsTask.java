/*
 * Runs a tokenizer statistics pass over a training set as a workflow task. init turns the fields
 * JSON into parser settings that list the field codes as gold fields. It also builds a single
 * CalculateTokenizerStatisticsProcessor, pointed at the component register, the tokenizer ids file
 * and the statistics folder, and lifecycle-initializes it. execute parses each file of the
 * training folder into a Document and runs the processor on it, then lifecycle-destroys the
 * processor in a finally block. The nested Descriptor sets the same parameter names the annotated
 * fields read.
 */
package com.dorsadex.automl.search.tokenizer;

import com.dorsadex.automl.tokenizer.annotator.CalculateTokenizerStatisticsProcessor;
import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CalculateTokenizerStatisticsTask extends BaseTask {

    public static final String PARAM_TRAINING_SET_FOLDER = "trainingSetFolder";
    public static final String PARAM_WORKING_FOLDER = "workingFolder";


    @Parameter(PARAM_TRAINING_SET_FOLDER)
    private String trainingSetFolder;

    @Parameter("fields")
    private String fieldsJson;

    @Parameter("componentRegister")
    private String componentRegisterPath;

    @Parameter("tokenizerIdsFile")
    private String tokenizerIdsFile;

    @Parameter("tokenizerStatisticsFolder")
    private String tokenizerStatisticsFolder;

    @Parameter("autoMLDocumentParser")
    private AutoMLDocumentParser parser;

    private DocumentParserConfigurationData parserConfigurationData;
    private List<AutoMLProcessor> autoMLProcessors;
    private DocumentDefinitionGenerator documentDefinitionGenerator;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        // The field infos and their codes become the parser's field settings and gold fields; the
        // set drops repeated codes.
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));
        parserConfigurationData = new DocumentParserConfigurationData.Builder().fieldInfos(fields).
                goldFields(fieldCodes).build();
        autoMLProcessors = new ArrayList<>();
        autoMLProcessors.add(new CalculateTokenizerStatisticsProcessor.Builder().componentRegisterPath(componentRegisterPath).
                tokenizersIdsFile(tokenizerIdsFile).tokenizerStatisticsFolder(tokenizerStatisticsFolder).build());
        // Processors get their init lifecycle event before any process call; taskFinish sends the
        // matching destroy event.
        autoMLProcessors.forEach(p->LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));
        documentDefinitionGenerator = new DocumentDefinitionGenerator();
    }

    public void execute() {
        try {
            File folder = new File(trainingSetFolder);
            // listFiles gives no order and includes subfolders. For a missing or non-directory
            // path it returns null, and the resulting NullPointerException is wrapped like any
            // other failure.
            for (File file : folder.listFiles()) {
                Document document = parseDocument(file);
                applyProcessors(document);
            }
        } catch (Exception e) {
            throw new SdkException(e);
        } finally {
            // Runs on success and on failure, so processors are destroyed even when a file fails.
            taskFinish();
        }
    }

    private Document parseDocument(File file) throws IOException {
        // The generator describes the file on disk, then the configured parser builds the Document
        // with the field settings prepared in init.
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file.toPath());
        return parser.process(documentDefinition, parserConfigurationData);
    }

    private void applyProcessors(Document document) {
        ((AutoMLDocument) document).setMode(new DocumentMode().readOnly(false).showGoldElements(true));
        autoMLProcessors.forEach(p-> p.process(document));
    }

    private void taskFinish() {
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
    }

    public static class Descriptor extends TaskDescriptor<CalculateTokenizerStatisticsTask> {
        public Descriptor() {
            super(CalculateTokenizerStatisticsTask.class);
        }

        public Descriptor trainingSetFolder(String value) {
            return (Descriptor) parameter(PARAM_TRAINING_SET_FOLDER, value);
        }

        public Descriptor componentRegisterPath(String value) {
            return (Descriptor) parameter("componentRegister", value);
        }

        public Descriptor tokenizerIdsFile(String value) {
            return (Descriptor) parameter("tokenizerIdsFile", value);
        }

        public Descriptor tokenizerStatisticsFolder(String value) {
            return (Descriptor) parameter("tokenizerStatisticsFolder", value);
        }

        public Descriptor fieldsJson(String value) {
            return (Descriptor) parameter("fields", value);
        }

        public Descriptor documentParser(AutoMLDocumentParser value) {
            return (Descriptor) parameter("autoMLDocumentParser", value);
        }

    }
}
