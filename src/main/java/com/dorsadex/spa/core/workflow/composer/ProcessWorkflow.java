/*
 * Root flow of a composed workflow, with no parent and type "workflow".
 */
package com.dorsadex.spa.core.workflow.composer;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;

public class ProcessWorkflow extends Flow {

	public ProcessWorkflow(String name) {
		super(null, "workflow", name);
	}

}
