/*
 * Builds a loop as a multi-instance subprocess at the owner's next append point. build() pushes
 * the subflow on the owner's stack and optionally opens a grouping context. It then runs the
 * builder so nested calls land inside the loop, and undoes those steps in reverse order.
 */
package com.dorsadex.vds.composer.context;

import com.dorsadex.nlp.uima.workflow.composer.flow.MultiInstanceSubprocess;
import com.dorsadex.vds.sdk.api.exception.SdkException;

/**
 * Class for building 'loop' flow/subflow
 */
public class LoopContext {
	private ComposerContext owner;
	private String name;
	private String collectionExpr;
	private String variableName;
	private String contextName;

	public LoopContext(ComposerContext owner, String name, String collectionExpr, String variableName) {
		this.name = name;
		this.owner = owner;
		// The raw expression is wrapped for the engine, so "items" is stored as "${items}".
		this.collectionExpr = "${" + collectionExpr + "}";
		this.variableName = variableName;
	}

	public LoopContext build(LoopContext.BranchBuilder builder) throws RuntimeException {
		MultiInstanceSubprocess subflow = owner.next().addMultiInstanceSubprocess(name, collectionExpr, variableName);
		owner.pushFlow(subflow);
		if (contextName != null) {
			this.owner.startContext(contextName);
		}
		subflow.begin();
		try {
			builder.build();
		} catch (Exception e) {
			// If the builder fails, end(), endContext() and popFlow() below are not reached.
			throw new SdkException(e);
		}
		subflow.end();
		if (contextName != null) {
			this.owner.endContext();
		}
		owner.popFlow();

		return this;
	}

	public LoopContext setContextName(String name) {
		this.contextName = name;
		return this;
	}

	public interface BranchBuilder {
		void build() throws Exception;
	}

}
