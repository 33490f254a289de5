/*
 * Builds and initializes a workflow task for tests from its descriptor. The task class is
 * instantiated through its no-argument constructor, and every parameter value that is not already
 * a String is serialized to a JSON string. The resulting map is then handed to the task's init
 * method.
 */
package com.dorsadex.vds.nlp.uima.util;

import com.dorsadex.nlp.uima.util.JsonSerializationUtil;
import com.dorsadex.spa.core.workflow.task.BaseTask;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;
import com.dorsadex.vds.sdk.api.exception.SdkException;

import java.util.HashMap;
import java.util.Map;

public class TaskTestUtils {

    private TaskTestUtils(){}

    public static BaseTask createTask(TaskDescriptor taskDescriptor) throws Exception {
        BaseTask task = (BaseTask)taskDescriptor.getTaskClass().newInstance();
        Map<String, Object> parameters = taskDescriptor.getParameters();
        
        Map<String, Object> serializedParameters = new HashMap<>();
        
        // Checked serialization failures cannot leave the lambda, so they are rethrown as
        // SdkException, which aborts createTask before init runs.
        parameters.forEach((k,v)-> {
        	try {
	        	if (v instanceof String) {
	        		serializedParameters.put(k, v);
	        	} else {
					serializedParameters.put(k, JsonSerializationUtil.writeObjectToString(v));
				}
			} catch (Exception e) {
				throw new SdkException(e);
			}
        });

        task.init(serializedParameters);

        return task;
    }
    
    private static Map<String, Object> copyAsStrings(Map<String, Object> map) {
    	Map<String, Object> result = new HashMap<>();
    	
    	map.forEach((k,v)-> {
    		try {
	        	if (v instanceof String) {
	        		result.put(k, v);
	        	} else {
					result.put(k, JsonSerializationUtil.writeObjectToString(v));
				}
			} catch (Exception e) {
				throw new SdkException(e);
			}
    	});
    	
    	return result;
    }
}
