/*
 * Contract for composers: init supplies parameters, and composeFlow builds a named flow and
 * returns it.
 */
package com.dorsadex.spa.core.workflow.composer;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import java.util.Map;

public interface FlowComposer {
	void init(Map<String, Object> params);

	Flow composeFlow(String name, Map<String, Object> params) throws Exception;
}
