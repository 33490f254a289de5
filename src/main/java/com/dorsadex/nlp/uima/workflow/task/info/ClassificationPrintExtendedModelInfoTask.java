/*
 * Classification variant of the extended-info task. init builds a ClassificationExtendedModelInfo,
 * with labels and counts from the document-count file and statistics from per-label.csv keyed by
 * its LABEL column. The inherited execute then writes it.
 */
package com.dorsadex.nlp.uima.workflow.task.info;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

public class ClassificationPrintExtendedModelInfoTask extends BasePrintExtendedModelInfoTask {

    private static final String STATISTICS_FILE_NAME = "per-label.csv";
    private static final String RECORD_NAME = "LABEL";

    @Override
    public void init(Map<String, Object> params) throws Exception {
        // Runs before the helpers below, which read the parameter fields and params.
        super.init(params);

        // The labels are the key set of the document-count map, in that map's iteration order. The
        // counts file is parsed twice, once for labels and once for counts. Any helper exception
        // propagates out of init.
        this.modelInfo = new ClassificationExtendedModelInfo.ClassificationBuilder()
                .labels(new ArrayList<>(getModelInfo().keySet()))
                .modelType(getModelType())
                .numberOfDocuments(getModelInfo())
                .dateTime(getDateUTC())
                .statistics(getStatisticsFromFile(Paths.get(statisticsFolder)))
                .statisticsType(statisticsType)
                .environmentInfo(getEnvironmentInfo())
                .build();
    }

    @Override
    protected String getStatisticsFileName() {
        return STATISTICS_FILE_NAME;
    }

    @Override
    protected String getRecordName() {
        return RECORD_NAME;
    }

    public static class ClassificationDescriptor<T extends ClassificationPrintExtendedModelInfoTask>
            extends BasePrintExtendedModelInfoTask.Descriptor<T> {

        public ClassificationDescriptor() {
            super((Class<T>) ClassificationPrintExtendedModelInfoTask.class);
        }
    }
}
