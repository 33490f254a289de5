/*
 * Statistics task driven by a list of fields. init builds the parser configuration from those
 * fields, marking every field code as gold, and each pass then parses inputDir with it. Every
 * document is tagged from evalMetaDataDir for all field codes. Documents are also run through a
 * checker-model validation processor for fields whose checkerModelSuccess process variable is
 * true.
 */
package com.dorsadex.vds.nlp.statistics;

import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParserIterator;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.api.preprocessor.IPreprocessor;
import com.dorsadex.nlp.uima.util.checker.CheckerConstants;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLCheckerModelValidationProcessor;
import com.dorsadex.nlp.uima.workflow.task.meta.AutoMLMetaDataTagAnnotator;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.processor.AutoMLProcessor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class CalculateIeStatisticsTask extends BaseCalculateStatisticsTask {

    @Parameter("preprocessors")
    private List<IPreprocessor> preProcessors;
    @Parameter("fields")
    protected List<FieldInfo> fields;

    private DocumentParserConfigurationData parserConfigurationData;

    @Override
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        // Built once here and reused by every pass, so readAndPrepareDocuments depends on init
        // having run. All field codes are passed as gold fields.
        parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .fieldInfos(fields)
                .goldFields(new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields)))
                .preProcessors(preProcessors)
                .build();
    }

    @Override
    protected Iterator<Document> readAndPrepareDocuments() {
        try {
            List<String> fieldCodes = FieldInfoUtils.getAllFieldCodes(fields);

            AutoMLDocumentParserIterator parser = new AutoMLDocumentParserIterator(this.parser, inputDir, parserConfigurationData);
            List<AutoMLProcessor> metaDataTagAnnotators = new ArrayList<>();
            metaDataTagAnnotators.add(new AutoMLMetaDataTagAnnotator(fieldCodes, evalMetaDataDir));


            // Added after the tag annotator, and AutoMLDocumentIterator applies the list in order,
            // so validation sees tagged documents. When no field qualifies, it is left out
            // entirely.
            List<String> checkerModelFields = getCheckerModelFields(fieldCodes);
            if (!checkerModelFields.isEmpty()) {
                metaDataTagAnnotators.add(new AutoMLCheckerModelValidationProcessor(checkerModelFields, evalMetaDataDir));
            }

            return new AutoMLDocumentIterator(parser, metaDataTagAnnotators);
        } catch (Exception e) {
            // Any failure, including a non-Boolean process variable in the filter below, is
            // rethrown as SdkException, which the base execute catches and logs.
            throw new SdkException("Can't read and prepare documents.", e);
        }
    }

    private List<String> getCheckerModelFields(List<String> fieldCodes) {
        return fieldCodes.stream()
                .filter(field -> {
                    // A field qualifies only when the variable named by joining its code with
                    // checkerModelSuccess holds true; a missing or false value excludes it. With
                    // codes a and b where only a's variable is true, one checker field code,
                    // derived from a, is returned.
                    Object applyCheckerModel = getProcessVariable(ProcessVariableUtil.join(field, "checkerModelSuccess"));
                    return applyCheckerModel != null && ((boolean) applyCheckerModel);
                })
                .map(CheckerConstants::getCheckerModelFieldCode)
                .collect(Collectors.toList());
    }

    public static class Descriptor extends BaseCalculateStatisticsTask.Descriptor<CalculateIeStatisticsTask.Descriptor> {
        public Descriptor() {
            super(CalculateIeStatisticsTask.class);
        }

        /**
         * Stores the field list whose codes drive parsing, tagging and checker selection.
         */
        public CalculateIeStatisticsTask.Descriptor fields(List<FieldInfo> fields) {
            return (CalculateIeStatisticsTask.Descriptor) parameter("fields", fields);
        }
    }
}
