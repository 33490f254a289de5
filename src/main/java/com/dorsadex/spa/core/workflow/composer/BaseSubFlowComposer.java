/*
 * Template for composing a reusable fragment into a parent's ComposerContext. The parent first
 * calls init with its own context. composeFlow then stores the name as prefix, runs mainFlow
 * against that shared context and returns whichever flow is current afterwards.
 */
package com.dorsadex.spa.core.workflow.composer;

import com.dorsadex.spa.core.workflow.composer.context.ComposerContext;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import java.util.Map;

public abstract class BaseSubFlowComposer extends ContextualFlowComposer {
	protected String prefix;

	protected void init(ComposerContext parentContext, Map<String, Object> params) {
		currentContext = parentContext;
		init(params);
	}

	@Override
	public Flow composeFlow(String name, Map<String, Object> params) throws Exception {
		init(params);
		setPrefix(name);
		mainFlow();
		return currentContext.currentFlow();
	}

	protected abstract void mainFlow() throws Exception;

	public String getPrefix() {
		return prefix;
	}

	public BaseSubFlowComposer setPrefix(String prefix) {
		this.prefix = prefix;
		return this;
	}

}
