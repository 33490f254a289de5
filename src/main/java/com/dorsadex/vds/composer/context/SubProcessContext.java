/*
 * Builds a named subprocess at the owner's next append point. The builder runs while the
 * subprocess is on top of the owner's flow stack, optionally inside a grouping context. The fields
 * are protected so SubProcessWithErrorHandlingContext can reuse them.
 */
package com.dorsadex.vds.composer.context;

import com.dorsadex.nlp.uima.workflow.composer.flow.Subprocess;
import com.dorsadex.vds.sdk.api.exception.SdkException;

/**
 * Class for building 'subprocess' flow/subflow
 */
public class SubProcessContext {
	protected ComposerContext owner;
	protected String name;
	protected Subprocess subprocess = null;
	protected String contextName;

	public SubProcessContext(String name, ComposerContext owner) {
		this.name = name;
		this.owner = owner;
	}

	public SubProcessContext build(SubProcessContext.BranchBuilder builder) {
		// Checked before next() so a second call adds nothing to the flow.
		if (subprocess != null) {
			throw new IllegalStateException("Subprocess can be build only once -- remove second build() call");
		}

		subprocess = owner.next().addSubprocess(name);
		owner.pushFlow(subprocess);
		if (contextName != null) {
			this.owner.startContext(contextName);
		}
		subprocess.begin();

		try {
			builder.build();
		} catch (Exception e) {
			throw new SdkException(e);
		}

		subprocess.end();
		if (contextName != null) {
			this.owner.endContext();
		}
		owner.popFlow();

		return this;
	}

	/**
	 * Context name - for groupping tasks
	 */
	public SubProcessContext setContextName(String name) {
		// build() reads this once, so it only takes effect when set before build().
		this.contextName = name;
		return this;
	}

	public interface BranchBuilder {
		void build() throws Exception;
	}
}
