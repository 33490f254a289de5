/*
 * Narrows composeFlow so that composing a whole workflow returns its root ProcessWorkflow.
 */
package com.dorsadex.spa.core.workflow.composer;

import java.util.Map;

public interface WorkflowComposer extends FlowComposer {
	@Override
	ProcessWorkflow composeFlow(String name, Map<String, Object> params) throws Exception;
}
