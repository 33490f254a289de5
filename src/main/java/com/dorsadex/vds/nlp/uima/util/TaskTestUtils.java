/*
 * Test helper that creates a Task from a TaskDescriptor by reflection and runs its init lifecycle
 * step through the LifecycleEventExecutor singleton. Descriptor parameters are passed on as
 * strings, with non-string values serialized to JSON first.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.vds.nlp.uima.model.lifecycle.LifecycleEventExecutor;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

import java.util.HashMap;
import java.util.Map;

public class TaskTestUtils {

    private TaskTestUtils() {}

    /**
     * The task class needs an accessible no-argument constructor, and reflection or init failures
     * propagate to the caller, so a returned task has already been initialized.
     */
    public static Task createTask(TaskDescriptor taskDescriptor) throws Exception {
        Task task = (Task) taskDescriptor.getTaskClass().newInstance();
        Map<String, Object> taskParameters = taskDescriptor.getParameters();
        // The descriptor's own map is not passed on; init gets a fresh map holding string and
        // JSON-string values.
        Map<String, Object> params = copyParameters(taskParameters);
        LifecycleEventExecutor.getInstance()
                .executeInit(task, params);
        return task;
    }

    /**
     * create a copy of the input map, keeping string values as they are
     * and serializing all other values to JSON strings
     */
    private static Map<String, Object> copyParameters(Map<String, Object> parameters) {
        Map<String, Object> ret = new HashMap<>();
        parameters.forEach((param, value) -> {
            Object outValue;
            try {
                if (value instanceof String) {
                    outValue = value;
                }
                else {
                    outValue = JsonSerializationUtil.writeObjectToString(value);
                }
                ret.put(param, outValue);
            }
            catch (Exception e) {
                // The lambda cannot throw checked exceptions, so a serialization failure is
                // rethrown wrapped in SdkException, which stops the copy at that entry.
                throw new SdkException(e);
            }
        });

        return ret;
    }

}
