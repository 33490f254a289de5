/*
 * Shared base for composers. It holds the ComposerContext that tracks the flow under construction,
 * plus the params. Each add method appends an element at the context's next position and returns a
 * node or context object for further setup. Task nodes are registered by name in the context and
 * get a "_context" parameter when the context path is non-empty. Sub-flow composers write into
 * this same context, so their elements land in the same flow.
 */
package com.dorsadex.spa.core.workflow.composer;

import com.dorsadex.spa.core.workflow.composer.context.ChoiceContext;
import com.dorsadex.spa.core.workflow.composer.context.ComposerContext;
import com.dorsadex.spa.core.workflow.composer.context.LoopContext;
import com.dorsadex.spa.core.workflow.composer.context.ParallelFlowContext;
import com.dorsadex.spa.core.workflow.composer.context.SubProcessContext;
import com.dorsadex.spa.core.workflow.composer.context.SubProcessWithErrorHandlingContext;
import com.dorsadex.spa.core.workflow.composer.context.TaskContext;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.node.Choice;
import com.dorsadex.spa.core.workflow.composer.flow.node.TaskNode;
import com.dorsadex.spa.core.workflow.task.EmptyTask;
import com.dorsadex.spa.core.workflow.task.Task;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

import java.util.HashMap;
import java.util.Map;

public abstract class ContextualFlowComposer implements FlowComposer {
	protected ComposerContext currentContext;
	/**
	 * init replaces this map rather than merging into it; until then it is empty.
	 */
	protected Map<String, Object> params = new HashMap<>();

	@Override
	public void init(Map<String, Object> params) {
		this.params = params;
	}

	protected Flow getRootFlow() {
		return findRootFlow(currentContext.currentFlow());
	}

	private Flow findRootFlow(Flow flow) {
		// Climbs parent links until it reaches a flow with no parent. For example, a subprocess
		// flow nested in the workflow yields the ProcessWorkflow.
		return flow.getParent() == null ? flow : findRootFlow(flow.getParent());
	}

	protected void addSubFlow(String name, BaseSubFlowComposer subFlowComposer, Map<String, Object> params) throws Exception {
		// Must run before composeFlow so that the sub-composer adds elements to this composer's
		// context instead of an unset one.
		subFlowComposer.init(currentContext, params);
		subFlowComposer.composeFlow(name, params);
	}

	protected void doNothing(String name) {
		// Adds an EmptyTask node under the given name as a step that does no work.
		addTask(name, EmptyTask.class);
	}

	protected <T extends Task> TaskContext<T> addTask(String name, TaskDescriptor<T> descriptor) {
		TaskNode node = currentContext.next().addTask(name, descriptor);
		if (!currentContext.getContext().isEmpty()) {
			// For example, context parts "outer" and "inner" give the _context value
			// "outer/inner".
			node.addParam("_context", String.join("/", currentContext.getContext()));
		}
		currentContext.registerElement(name, node);
		return new TaskContext<>(node, descriptor);
	}

	protected TaskNode addTask(String name, Class<? extends Task> clazz) {
		TaskNode node = currentContext.next().addTask(name, clazz);
		if (!currentContext.getContext().isEmpty()) {
			node.addParam("_context", String.join("/", currentContext.getContext()));
		}
		currentContext.registerElement(name, node);
		return node;
	}

	protected ChoiceContext addChoice(String name) {
		Choice choice = currentContext.next().addChoice(name);
		return new ChoiceContext(choice, currentContext);
	}

	protected ParallelFlowContext addFork(String name) {
		return new ParallelFlowContext(name, currentContext);
	}

	protected LoopContext addLoop(String name, String collection, String varName) {
		return new LoopContext(currentContext, name, collection, varName);
	}

	protected SubProcessContext addSubprocess(String name) {
		return new SubProcessContext(name, currentContext);
	}

	protected SubProcessWithErrorHandlingContext addSubprocessWithErrorHandling(String name) {
		return new SubProcessWithErrorHandlingContext(name, currentContext);
	}

	protected String expr(String name) {
		// For example, expr("items") returns "${items}", which Activiti evaluates against process
		// variables.
		return "${" + name + "}";
	}
}
