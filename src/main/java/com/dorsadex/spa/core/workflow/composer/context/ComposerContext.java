/*
 * Holds the state shared by the DSL context classes while a workflow is composed. It keeps a stack
 * of nested flows whose top receives new elements, a one-shot append point that overrides where
 * the next element goes, a registry of elements by name, a list of context names and an
 * incomplete-state guard. Builders call next() to learn where to append, pushFlow and popFlow
 * around nested subprocesses, and selectAppendPoint to start branches. setIncompleteState blocks
 * next() until a follow-up call resets it.
 */
package com.dorsadex.spa.core.workflow.composer.context;

import com.dorsadex.spa.core.workflow.composer.flow.AppendPoint;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;
import com.dorsadex.spa.core.workflow.composer.flow.node.Element;
import com.dorsadex.spa.core.workflow.exception.WorkflowException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Used when building flow with DSL to store data needed to build flow
 */
public class ComposerContext {
	/**
	 * The innermost flow is on top. The constructor pushes the root workflow, so the stack starts
	 * non-empty.
	 */
	private Deque<Flow> flowStack = new ArrayDeque<>();
	/**
	 * Set by selectAppendPoint and consumed by the next call to next().
	 */
	private AppendPoint selectedAppendPoint;
	/**
	 * Lookup table for returnTo-style jumps; filled only through registerElement, which rejects
	 * duplicate names.
	 */
	private Map<String, Element> elements = new HashMap<>();
	/**
	 * Used as a stack: startContext appends and endContext removes the last entry, so nested names
	 * close in reverse order.
	 */
	private List<String> context = new ArrayList<>();

	private boolean incompleteState = false;
	private String incompleteStateMessage = null;


	public ComposerContext(Flow workflow) {
		flowStack.push(workflow);
		// The root flow is begun here, so builders can call next() right away.
		workflow.begin();
	}

	/**
	 * Get AppendPoint by which flow continues on the current level
	 */
	public AppendPoint next() {
		// Blocks further appending until the follow-up call demanded by setIncompleteState has
		// been made.
		if (incompleteState) {
			throw new WorkflowException(incompleteStateMessage);
		}

		//we must support returning to any point in existing flow - currentFlow.getCurrentElement() is not enough
		if (selectedAppendPoint != null) {
			AppendPoint result = selectedAppendPoint;
			// A selected point is used once; later calls fall back to the current flow's next().
			selectedAppendPoint = null;
			return result;
		} else {
			// Without a selected point, elements are appended where the innermost flow currently
			// ends.
			return currentFlow().next();
		}
	}

	/**
	 * Ends the current flow
	 */
	public void close() {
		// Acts on the innermost flow only; enclosing flows stay open.
		currentFlow().end();
	}

	public Flow currentFlow() {
		// ArrayDeque.peek returns null once every flow has been popped.
		return flowStack.peek();
	}

	/**
	 * Instead of default currentFlow -> append to next(), allows you to return to any existing node in the flow
	 * Example: returning to some node
	 */
	public void selectAppendPoint(AppendPoint appendPoint) {
		selectedAppendPoint = appendPoint;
	}

	public void pushFlow(Flow flow) {
		//do not push last flow twice
		if (flow != flowStack.peek()) {
			flowStack.push(flow);
		}
	}

	public Flow popFlow() {
		// Removes the top, innermost flow; ArrayDeque throws NoSuchElementException if the stack
		// is empty.
		return flowStack.remove();
	}

	public void registerElement(String name, Element element) {
		// Names are unique; a second registration fails instead of overwriting the first element.
		if (!elements.containsKey(name)) {
			elements.put(name, element);
		} else {
			throw new IllegalStateException("Element '" + name + "' was already added");
		}
	}

	public Element getElementByName(String name) {
		// Returns null when the name was never registered.
		return elements.get(name);
	}

	public List<String> getContext() {
		// Returns the live list, so changes made by callers affect the open contexts.
		return context;
	}

	public void startContext(String context) {
		this.context.add(context);
	}

	public void endContext() {
		// Ending a context when none is open does nothing.
		if (!context.isEmpty()) {
			context.remove(context.size()-1);
		}
	}

	/*
	 Incomplete state is set when a previous call requires a follow-up call before the flow can continue.
	 If the follow-up call is missing, next() throws an exception with the given message.

	 Examples:
		SubProcessWithErrorHandlingContext.build -> onError
	 */
	public void setIncompleteState(String errorMessage) {
		this.incompleteState = true;
		this.incompleteStateMessage = errorMessage;
	}

	public void resetIncompleteState() {
		this.incompleteState = false;
		this.incompleteStateMessage = null;
	}
}
