/*
 * Builds the parser configuration used when writing gold document metadata for information
 * extraction. The JSON field definitions from the "fields" parameter are parsed and flattened to
 * all their children, and the codes of those fields become the gold field set. The base task
 * supplies the pre-processors and drives the writing. The Descriptor lets a workflow set that JSON
 * as a task parameter.
 */
package com.dorsadex.automl.search.custom.pipeline.python.ie.task.metadata;

import com.dorsadex.automl.search.custom.DocumentMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.ie.metadata.IeGoldMetadataWriter;
import com.dorsadex.automl.search.custom.pipeline.python.task.BaseDocumentMetadataWriteTask;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.nlp.uima.util.FieldInfoJsonUtils;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class IeDocumentMetadataWriteTask extends BaseDocumentMetadataWriteTask {
    public static final String PARAM_FIELDS_JSON = "fields";

    @Parameter(PARAM_FIELDS_JSON)
    private String fieldsJson;

    @Override
    protected void initParserConfigurationData() {
        List<FieldInfo> fields = FieldInfoUtils.getAllChildren(FieldInfoJsonUtils.fromJson(fieldsJson));
        // Copying the codes into a HashSet drops duplicates, so a code shared by two fields
        // appears only once among the gold fields.
        Set<String> fieldCodes = new HashSet<>(FieldInfoUtils.getAllFieldCodes(fields));

        parserConfigurationData = new DocumentParserConfigurationData.Builder()
                .preProcessors(preProcessors)
                .fieldInfos(fields)
                .goldFields(fieldCodes)
                .build();
    }

    @Override
    protected Class<? extends DocumentMetadataWriter> getGoldMetadataWriterClass() {
        return IeGoldMetadataWriter.class;
    }

    public static class Descriptor extends BaseDocumentMetadataWriteTask.Descriptor<IeDocumentMetadataWriteTask> {
        public Descriptor() {
            super(IeDocumentMetadataWriteTask.class);
        }

        public Descriptor fieldsJson(String val) {
            // The cast lets callers keep chaining on this subclass's setters after setting the
            // fields JSON.
            return (Descriptor) parameter(PARAM_FIELDS_JSON, val);
        }
    }
}
