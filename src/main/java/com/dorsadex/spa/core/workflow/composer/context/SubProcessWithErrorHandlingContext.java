/*
 * Builds a subprocess whose failure is routed to a handler branch, in two calls that must come in
 * order. build() opens a wrapper subprocess, builds the real subprocess inside it through the
 * parent class, leaves the wrapper on the flow stack and sets the owner's incomplete state.
 * onError then attaches a boundary error node to the inner subprocess within the wrapper, runs the
 * handler builder there, restores the wrapper's current element and pops the wrapper. Calling the
 * owner's next() between the two throws with the message set in build().
 */
package com.dorsadex.spa.core.workflow.composer.context;

import com.dorsadex.spa.core.workflow.composer.flow.Subprocess;
import com.dorsadex.spa.core.workflow.composer.flow.node.Element;
import com.dorsadex.spa.core.workflow.composer.flow.node.SubprocessBoundaryErrorNode;
import com.dorsadex.spa.core.workflow.exception.WorkflowException;

/**
 * Class for building 'subprocess' flow/subflow with error handling support
 */
public class SubProcessWithErrorHandlingContext extends SubProcessContext {
	/**
	 * Set by build(); onError uses it to check that build() came first.
	 */
	private Subprocess wrapperSubprocess;

	public SubProcessWithErrorHandlingContext(String name, ComposerContext owner) {
		super(name, owner);
	}

	/*A wrapper subprocess is built, and the original subprocess is created inside it.
	When the user creates the error handler, it is attached to the boundary of the original subprocess
	within the wrapper flow */
	@Override
	public SubProcessWithErrorHandlingContext build(SubProcessContext.BranchBuilder builder) {
		// The outer subprocess. super.build creates the real one inside it, so the error node can
		// be attached within the wrapper's flow.
		wrapperSubprocess = owner.next().addSubprocess("Error handler for '" + name + "'");
		owner.pushFlow(wrapperSubprocess);
		// The wrapper must be current before super.build, so the inner subprocess is appended
		// inside it.
		wrapperSubprocess.begin();

		// The parent pushes, builds and pops the inner subprocess, leaving the wrapper as the
		// current flow again.
		super.build(builder);

		// The wrapper stays on the flow stack. onError pops it after the handler has been built
		// inside it.
		wrapperSubprocess.end();
		//set 'pending' state to ensure that handler is built - exception will be thrown if next() is called
		//without building handler first
		owner.setIncompleteState("Add error handler 'onError()' to sub-process '" + name + "'");
		return this;
	}

	public void onError(SubProcessContext.BranchBuilder builder) {
		// Calling onError before build() fails here.
		if (wrapperSubprocess == null) {
			throw new WorkflowException("Methond build() must be added before onError()");
		}
		try {
			// Cleared first so that next() works while the handler branch is built.
			owner.resetIncompleteState();

			// The error node is bound to the inner subprocess and added to the wrapper flow, which
			// is still the current flow.
			SubprocessBoundaryErrorNode errorNode = new SubprocessBoundaryErrorNode(owner.currentFlow(), subprocess, subprocess.getId() + ".error", "Error");
			// Saved so that the wrapper's current element can be restored after the handler branch
			// is built.
			Element storedCurrentElement = owner.currentFlow().getCurrentElement();
			// For an inner subprocess with id "sp1", the node gets the id "sp1.error" and the name
			// "Error".
			owner.currentFlow().addErrorNode(errorNode);

			//handler branch is built in the wrapper subprocess
			builder.build();

			// Ends the wrapper flow after the handler branch, before its current element is put
			// back.
			owner.currentFlow().end();
			//return current node to normal state
			owner.currentFlow().setCurrentElement(storedCurrentElement);

			// Pops the wrapper pushed in build().
			owner.popFlow();
		} catch (Exception e) {
			throw new WorkflowException(e);
		}
	}
}
