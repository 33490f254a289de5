/*
 * Builds one parallel subflow whose branches come from repeated build calls. The first call
 * creates the subflow at the owner's next append point, and later calls add branches to the same
 * subflow. Each branch is pushed on the owner's stack, begun, filled by the builder, then ended
 * and popped. With a positive maxSimultaneous, each branch is framed by an acquire catch-signal
 * node and a release throw-signal node, keyed by subflow id and branch number.
 */
package com.dorsadex.vds.composer.context;

import com.dorsadex.nlp.uima.workflow.composer.flow.ParallelFlow;
import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.workflow.semaphore.SemaphoreService;
import com.dorsadex.vds.workflow.semaphore.listener.SemaphoreAcquireListener;
import com.dorsadex.vds.workflow.semaphore.listener.SemaphoreReleaseListener;

import java.util.Collection;

/**
 * Class for building 'parallel' flow/subflow
 */
public class ParallelFlowContext {
	private ComposerContext owner;
	private String name;
	private ParallelFlow subflow;
	private int simultaneousLimit = 0;
	private int branchCount = 0;

	public ParallelFlowContext(String name, ComposerContext owner) {
		this.name = name;
		this.owner = owner;
	}

	public ParallelFlowContext build(ParallelFlowContext.BranchBuilder builder) {
		// Counted first, so the first branch is number 1 in node ids and signal names, and
		// maxSimultaneous is refused from here on.
		branchCount++;
		if (subflow == null) {
			subflow = owner.next().addParallelSubflow(name);
		}
		owner.pushFlow(subflow);
		if (simultaneousLimit > 0) {
			// Reapplied for every branch with the same limit and subflow id.
			subflow.setLimit(simultaneousLimit, subflow.getId());
		}
		subflow.begin();
		try {
			addSemaphoreAcquireNode();

			builder.build();

			startSemaphoreEndNode();
		} catch (Exception e) {
			throw new SdkException(e);
		}
		subflow.end();
		owner.popFlow();

		return this;
	}

	public <T> ParallelFlowContext build(T item, ParallelFlowContext.BranchByItemBuilder<T> builder) {
		branchCount++;
		if (subflow == null) {
			subflow = owner.next().addParallelSubflow(name);
		}
		owner.pushFlow(subflow);
		if (simultaneousLimit > 0) {
			subflow.setLimit(simultaneousLimit, subflow.getId());
		}
		subflow.begin();
		try {
			addSemaphoreAcquireNode();

			builder.build(item);

			startSemaphoreEndNode();
		} catch (Exception e) {
			throw new SdkException(e);
		}
		subflow.end();
		owner.popFlow();

		return this;
	}

	public <T> ParallelFlowContext forEach(Collection<T> items, ParallelFlowContext.BranchByItemBuilder<T> builder) {
		// One branch per item in iteration order; an empty collection creates no subflow at all.
		for (T item : items) {
			build(item, builder);
		}

		return this;
	}

	public ParallelFlowContext maxSimultaneous(int simultaneousLimit) {
		// Prevents a mix of branches with and without semaphore nodes.
		if (branchCount > 0) {
			throw new IllegalStateException("maxSimultaneous must be set before start building any branch");
		}

		this.simultaneousLimit = simultaneousLimit;

		return this;
	}

	private void addSemaphoreAcquireNode() {
		if (simultaneousLimit > 0) {
			String signal = buildSignalName();

			// For the second branch the id is "start_" + subflow id + ".2"; it must precede the
			// builder's nodes.
			subflow.next().addCatchSignalNode("start_" + subflow.getId() + "." + branchCount, "Acquire: " + name, signal)
					.addListener(SemaphoreAcquireListener.class, SemaphoreAcquireListener.buildParams(subflow.getId(), signal));
		}
	}

	private void startSemaphoreEndNode() {
		if (simultaneousLimit > 0) {
			String signal = buildSignalName();

			// Added after the builder's nodes, so release closes the branch with the same signal
			// as its acquire.
			subflow.next().addThrowSignalNode("finish_" + subflow.getId() + "." + branchCount, "Release: " + name, signal)
					.addListener(SemaphoreReleaseListener.class, SemaphoreReleaseListener.buildParams(subflow.getId(), signal));
		}
	}

	private String buildSignalName() {
		// Uses the current branchCount, so acquire and release of one branch get the same signal
		// while other branches get different ones.
		return SemaphoreService.getService().buildProcessId(subflow.getId(), branchCount);
	}

	public interface BranchBuilder {
		void build() throws Exception;
	}

	public interface BranchByItemBuilder<T> {
		void build(T item) throws Exception;
	}

}
