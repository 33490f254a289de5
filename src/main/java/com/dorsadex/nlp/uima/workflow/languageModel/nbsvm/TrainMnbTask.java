/*
 * Builds a map from each class name to its model path and hands it, with the ratio file path, to
 * MnbRatioCalculator. init must run before execute, because init reads the class names from the
 * "classNames" parameter, which is not one of the parameters the Descriptor can set. The
 * Descriptor sets the folder, the ratio file and the extractor key.
 */
package com.dorsadex.nlp.uima.workflow.languageModel.nbsvm;

import com.dorsadex.nlp.uima.annotator.tfidf.TfIdfFEAnnotator;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.spa.core.workflow.util.JsonSerializationUtil;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TrainMnbTask extends BaseTask {

    private static final String PARAM_LANGUAGE_MODEL_FOLDER = "languageModelFolder";
    private static final String PARAM_MNB_RATIO_FILE = "nbRatioFile";
    private static final String PARAM_EXTRACTOR_KEY = "extractorKey";

    @Parameter(PARAM_LANGUAGE_MODEL_FOLDER)
    private String languageModelFolder;
    @Parameter(PARAM_EXTRACTOR_KEY)
    private String extractorKey;
    @Parameter(PARAM_MNB_RATIO_FILE)
    private String mnbRatioFile;
    private List<String> classNames;

    public static class Descriptor extends TaskDescriptor<TrainMnbTask> {
        public Descriptor() {
            super(TrainMnbTask.class);
        }

        /**
         * Lets a caller pass the task class explicitly; the no-argument form uses TrainMnbTask
         * itself.
         */
        public Descriptor(Class<TrainMnbTask> taskClass) {
            super(taskClass);
        }

        public Descriptor languageModelFolder(String languageModelFolder) {
            return (Descriptor) parameter(PARAM_LANGUAGE_MODEL_FOLDER, languageModelFolder);
        }

        public Descriptor mnbRatioFile(String mnbRatioFile) {
            return (Descriptor) parameter(PARAM_MNB_RATIO_FILE, mnbRatioFile);
        }

        public Descriptor extractorKey(String extractorKey) {
            return (Descriptor) parameter(PARAM_EXTRACTOR_KEY, extractorKey);
        }

    }

    @Override
    @SuppressWarnings("unchecked")
    public void init(Map<String, Object> params) throws Exception {
        super.init(params);
        // The parameter value is turned into a string and parsed as JSON into a list of names.
        classNames = (List<String>) JsonSerializationUtil.readObjectFromString(String.valueOf(params.get("classNames")));
    }

    @Override
    public void execute() {
        Map<String, String> dataSet = new HashMap<>();
        for (String className : classNames) {
            // The folder string is joined to the class name with nothing between them, so it needs
            // a trailing separator to point at a per-class subfolder.
            dataSet.put(className, TfIdfFEAnnotator.getModelPath(extractorKey, languageModelFolder + className));
        }

        new MnbRatioCalculator(dataSet, Paths.get(mnbRatioFile)).calculate();
    }
}
