/*
 * Runs a chain of evaluation processors over every file in a test folder. init builds three
 * processors in a fixed order: a metadata tag annotator for the configured field codes, a coloring
 * processor, and an evaluation result processor that writes into MODEL_RESULTS_DIR under
 * evalMetaDataDir. It then runs each processor's init lifecycle hook. execute turns each test file
 * into a document definition, parses it with the injected parser and passes the resulting document
 * to the processors in list order. Their destroy hooks run after the loop whether or not
 * processing failed, so init must complete before execute is called.
 */
package com.dorsadex.nlp.uima.workflow.model.ie.pipeline;

import com.dorsadex.automl.annotator.ColoringExtractedTagProcessor;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParser;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.workflow.task.extract.DocumentGeneratorResultTransformer;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataTagAnnotator;
import com.dorsadex.nlp.uima.workflow.task.meta.IeEvaluationResultDocumentProcessor;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.component.DocumentDefinitionGenerator;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MetaDataCompositeTask extends BaseTask {
    public static final String PARAM_TEST_FILES_DIR = "testFilesDir";
    public static final String PARAM_EVAL_META_DATA_DIR = "evalMetaDataDir";
    /**
     * Target directory name handed to the evaluation result processor that init builds.
     */
    public static final String MODEL_RESULTS_DIR = "_model-results";

    @Parameter(PARAM_TEST_FILES_DIR)
    private String testSetFolder;
    @Parameter(PARAM_EVAL_META_DATA_DIR)
    private String evalMetaDataDir;
    /**
     * The key must equal the literal used by Descriptor.fields; the codes of these fields are
     * passed to the metadata tag annotator.
     */
    @Parameter("fieldInfo")
    protected List<FieldInfo> fields;
    @Parameter("autoMLDocumentParser")
    private AutoMLDocumentParser parser;

    /**
     * Built with no field infos and used only to parse the test documents; init builds a second
     * configuration that carries the field infos for the result transformer.
     */
    private DocumentParserConfigurationData parserConfigurationData;
    private List<AutoMLProcessor> autoMLProcessors;
    private DocumentDefinitionGenerator documentDefinitionGenerator;

    @Override
    @OnInit
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // Streaming the field list throws a NullPointerException if the fieldInfo parameter was
        // never supplied.
        final List<String> fieldCodes = fields.stream().map(FieldInfo::getCode).collect(Collectors.toList());

        parserConfigurationData = new DocumentParserConfigurationData.Builder().build();

        autoMLProcessors = new ArrayList<>();
        autoMLProcessors.add(new AutoMLMetaDataTagAnnotator(fieldCodes, evalMetaDataDir));
        autoMLProcessors.add(new ColoringExtractedTagProcessor());

        final DocumentParserConfigurationData
                parserConfiguration = new DocumentParserConfigurationData.Builder().fieldInfos(fields).build();
        autoMLProcessors.add(
                new IeEvaluationResultDocumentProcessor.Builder().taggedXmlProcessor(
                        new DocumentGeneratorResultTransformer(parser, parserConfiguration)).evalResultsDir(this.evalMetaDataDir)
                        .targetDir(MODEL_RESULTS_DIR).build()
        );
        // Each hook runs with an empty parameter map, and only after all three processors exist,
        // so no processor sees a document before its init hook has run.
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeInit(p, Collections.emptyMap()));

        documentDefinitionGenerator = new DocumentDefinitionGenerator();
    }

    public void execute() {
        try {
            File testSet = new File(testSetFolder);
            // Each file is parsed once and then visited by every processor; the platform does not
            // guarantee the order in which listFiles returns entries.
            for (File file : testSet.listFiles()) {
                processDocument(file);
            }
        } catch (Exception e) {
            // Any failure, including a checked IOException from parsing, ends the loop and is
            // rethrown wrapped, so later files are not processed.
            throw new SdkException(e);
        } finally {
            // Destroy hooks run on success and on failure alike.
            taskFinish();
        }
    }

    private void taskFinish() {
        autoMLProcessors.forEach(p -> LifecycleEventExecutor.getInstance().executeDestroy(p));
    }

    private void processDocument(File file) throws IOException {
        DocumentDefinition documentDefinition = documentDefinitionGenerator.prepareDocumentDefinition(file.toPath());
        Document document = parser.process(documentDefinition, parserConfigurationData);

        // The same Document instance goes to each processor in turn, so each processor receives it
        // as earlier processors left it.
        autoMLProcessors.forEach(p -> p.process(document));

    }

    public static class Descriptor extends TaskDescriptor<MetaDataCompositeTask> {

        public Descriptor() {
            super(MetaDataCompositeTask.class);
        }

        public Descriptor testSetFolder(String value) {
            return (Descriptor) parameter(PARAM_TEST_FILES_DIR, value);
        }

        public Descriptor evalMetaDataDir(String value) {
            return (Descriptor) parameter(PARAM_EVAL_META_DATA_DIR, value);
        }

        public Descriptor fields(List<FieldInfo> value) {

            return (Descriptor) parameter("fieldInfo", value);
        }

        public Descriptor parser(AutoMLDocumentParser parser) {
            return (Descriptor) parameter("autoMLDocumentParser", parser);
        }
    }

}
