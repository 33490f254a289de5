/*
 * Wraps a task node and its descriptor so the DSL can mark that task to run as a cluster job.
 */
package com.dorsadex.vds.composer.context;

import com.dorsadex.nlp.uima.workflow.composer.flow.node.TaskNode;
import com.dorsadex.nlp.uima.workflow.task.BaseEngineTask;
import com.dorsadex.nlp.uima.workflow.task.ClusterJobParams;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.Task;
import com.dorsadex.vds.sdk.api.hypermodel.pipeline.TaskDescriptor;

public class TaskContext<TSK extends Task> {
	TaskNode taskNode;
	TaskDescriptor<TSK> taskDescriptor;

	public TaskContext(TaskNode taskNode, TaskDescriptor<TSK> taskDescriptor) {
		this.taskNode = taskNode;
		this.taskDescriptor = taskDescriptor;
	}

	public TaskContext<TSK> asClusterJob(ClusterJobParams jobParams) {
		// Defaults allowSeparateJob to true, leaving allInOneJob as the given params have it.
		return asClusterJob(jobParams, true);
	}

	public TaskContext<TSK> asClusterJob(ClusterJobParams jobParams, boolean allowSeparateJob) {
		// BaseEngineTask subclasses are rejected before the node is changed.
		if (BaseEngineTask.class.isAssignableFrom(taskDescriptor.getTaskClass())) {
			throw new IllegalArgumentException("Class " + taskDescriptor.getTaskClass().getName() + " is subclass of BaseEngineTask and cannot be run as cluster job");
		}

		if (!allowSeparateJob) {
			// Passing false forces allInOneJob on the given params object.
			jobParams.allInOneJob(true);
		}

		taskNode.setClusterJobParams(jobParams);

		return this;
	}

	public TaskContext<TSK> asClusterJob() {
		// Uses default ClusterJobParams.
		return asClusterJob(new ClusterJobParams(), true);
	}
}
