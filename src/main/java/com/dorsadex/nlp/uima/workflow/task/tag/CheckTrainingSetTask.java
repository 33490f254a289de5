/*
 * Records whether the split-by-tag directory holds an entry named after the field. The result is
 * stored as a boolean process variable whose name is joined from "fieldTagsExist" and the field
 * name.
 */
package com.dorsadex.nlp.uima.workflow.task.tag;

import com.dorsadex.spa.core.workflow.task.BaseProcessTask;
import com.dorsadex.spa.core.workflow.task.Parameter;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.util.ProcessVariableUtil;

import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckTrainingSetTask extends BaseProcessTask {
    private static final Logger logger = LoggerFactory.getLogger(CheckTrainingSetTask.class);
    public static final String PARAM_FIELD_NAME = "fieldName";
    public static final String PARAM_SPLIT_BY_TAG_DIR = "splitByTagDir";

    @Parameter(PARAM_FIELD_NAME)
    private String fieldName = "default";
    @Parameter(PARAM_SPLIT_BY_TAG_DIR)
    private String splitByTagDir;

    public void execute() {
        // With no directory set, this short-circuits to false without touching the file system.
        // Only existence is tested, so either a file or a directory with the field's name counts.
        boolean result = splitByTagDir != null && Paths.get(splitByTagDir).toFile().exists()
                && Paths.get(splitByTagDir, fieldName).toFile().exists();

        logger.debug("Tag present in train set for field {} : {}", fieldName, result);
        setProcessVariable(ProcessVariableUtil.join("fieldTagsExist", fieldName), result);
    }

    public static class Descriptor extends TaskDescriptor<CheckTrainingSetTask> {
        public Descriptor() {
            super(CheckTrainingSetTask.class);
        }

        /**
         * The cast narrows the return type of parameter so that calls keep chaining on Descriptor.
         */
        public Descriptor fieldName(String fieldName) {
            return (Descriptor) parameter(PARAM_FIELD_NAME, fieldName);
        }

        public Descriptor splitByTagDir(String splitByTagDir) {
            return (Descriptor) parameter(PARAM_SPLIT_BY_TAG_DIR, splitByTagDir);
        }
    }
}
