/*
 * Template for composing a whole workflow. composeFlow stores the params, creates a
 * ProcessWorkflow root with a ComposerContext on it and lets the subclass add steps in mainFlow.
 * It then ends the root flow and returns it.
 */
package com.dorsadex.spa.core.workflow.composer;

import com.dorsadex.spa.core.workflow.composer.context.ComposerContext;

import java.util.Map;

public abstract class BaseProcessWorkflowComposer extends ContextualFlowComposer implements WorkflowComposer {

	@Override
	public final ProcessWorkflow composeFlow(String name, Map<String, Object> params) throws Exception {
		init(name, params);
		mainFlow();
		getProcessWorkflow().end();
		return getProcessWorkflow();
	}

	protected abstract void mainFlow() throws Exception;

	protected void init(String name, Map<String, Object> params) throws Exception {
		super.init(params);
		ProcessWorkflow workflow = new ProcessWorkflow(name);
		currentContext = new ComposerContext(workflow);
	}

	private ProcessWorkflow getProcessWorkflow() {
		if (currentContext.currentFlow() instanceof ProcessWorkflow) {
			return (ProcessWorkflow) currentContext.currentFlow();
		}

		// mainFlow must leave the root flow selected. If a nested flow is still current, ending
		// fails here.
		throw new IllegalStateException("Cannot finish when non-root flow is selected: " + currentContext.currentFlow().getName());
	}

}
