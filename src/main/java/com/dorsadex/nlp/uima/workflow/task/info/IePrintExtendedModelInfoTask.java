/*
 * Information-extraction variant of the extended-info task. init builds an IeExtendedModelInfo
 * from the configured field tree, the document counts and per-field.csv keyed by its FIELD column.
 * It then gives every field returned by FieldInfoUtils.getAllChildren an entry in both the
 * statistics and count maps. A field missing from the CSV or counts file gets an empty evaluation
 * result and a count of zero.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.nlp.component.info.ExtendedModelInfo;
import com.dorsadex.vds.sdk.nlp.component.info.IeExtendedModelInfo;
import com.dorsadex.vds.sdk.nlp.component.statistics.model.ModelEvaluationResult;
import com.dorsadex.vds.sdk.nlp.component.util.FieldInfoUtils;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

public class IePrintExtendedModelInfoTask extends BasePrintExtendedModelInfoTask {

    private static final String STATISTICS_FILE_NAME = "per-field.csv";
    private static final String RECORD_NAME = "FIELD";

    /**
     * Field definitions passed under the "fields" parameter; their codes are matched against the
     * CSV keys and the count keys.
     */
    @Parameter("fields")
    protected List<FieldInfo> fields;

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);

        this.modelInfo = new IeExtendedModelInfo.IeBuilder()
                .fields(fields)
                .modelType(getModelType())
                .numberOfDocuments(getModelInfo())
                .dateTime(getDateUTC())
                .statistics(getStatisticsFromFile(Paths.get(statisticsFolder)))
                .statisticsType(statisticsType)
                .environmentInfo(getEnvironmentInfo())
                .build();

        // Runs after build because it adds entries to the maps of the built object, so those maps
        // must accept put.
        fillEmptyFieldsStatistics(modelInfo);
    }

    protected void fillEmptyFieldsStatistics(ExtendedModelInfo modelInfo) {
        // The cast holds only for an IeExtendedModelInfo; any other subtype throws
        // ClassCastException.
        List<FieldInfo> fieldChildren = FieldInfoUtils.getAllChildren(((IeExtendedModelInfo) modelInfo).getFields());

        fieldChildren.forEach(field -> {
            // For example, with fields "x" and "y" and only "x" in the CSV, "y" gets an empty
            // result. Entries already present are left alone, and CSV keys with no matching field
            // are kept.
            if (!modelInfo.getStatistics().keySet().contains(field.getCode())) {
                modelInfo.getStatistics().put(field.getCode(), new ModelEvaluationResult.Builder().build());
            }

            // Same rule for counts: a field absent from the counts file is recorded with 0
            // documents.
            if (!modelInfo.getNumberOfDocuments().keySet().contains(field.getCode())) {
                modelInfo.getNumberOfDocuments().put(field.getCode(), 0);
            }
        });
    }

    @Override
    protected String getStatisticsFileName() {
        return STATISTICS_FILE_NAME;
    }

    @Override
    protected String getRecordName() {
        return RECORD_NAME;
    }

    public static class IeDescriptor<T extends IePrintExtendedModelInfoTask> extends BasePrintExtendedModelInfoTask.Descriptor<T> {

        public IeDescriptor() {
            super((Class<T>) IePrintExtendedModelInfoTask.class);
        }

        /**
         * Registers the field list under the same "fields" key the task's injected field reads.
         */
        public IeDescriptor fields(List<FieldInfo> value) {
            return (IeDescriptor) parameter("fields", value);
        }
    }
}
