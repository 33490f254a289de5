/*
 * Treats a parameter map as a cluster job whenever its executionMode is not LOCAL; a missing
 * executionMode counts as LOCAL.
 */
package com.dorsadex.nlp.uima.workflow.util;

import com.dorsadex.vds.util.cluster.ExecutionType;

import java.util.Map;

public class ClusterJobUtils {

	public static boolean isClusterJob(Map<String, Object> params) {
		ExecutionType globalExecMode = ExecutionType.valueOf((String) params.getOrDefault(
				"executionMode",
				ExecutionType.LOCAL.name()));
		return globalExecMode != ExecutionType.LOCAL;
	}

}
