/*
 * Pairs a flow task node with the typed descriptor it was built from; both fields are set only by
 * the constructor and read back through the getters.
 */
package com.dorsadex.spa.core.workflow.composer.context;

import com.dorsadex.spa.core.workflow.composer.flow.node.TaskNode;
import com.dorsadex.spa.core.workflow.task.Task;
import com.dorsadex.spa.core.workflow.task.TaskDescriptor;

/**
 * Returned by addTask: the node added to the flow together with the descriptor it was built from.
 */
public class TaskContext<TSK extends Task> {
	TaskNode taskNode;
	TaskDescriptor<TSK> taskDescriptor;

	/**
	 * Neither argument is checked, so either may be null.
	 */
	public TaskContext(TaskNode taskNode, TaskDescriptor<TSK> taskDescriptor) {
		this.taskNode = taskNode;
		this.taskDescriptor = taskDescriptor;
	}

	public TaskNode getTaskNode() {
		return taskNode;
	}

	public TaskDescriptor<TSK> getTaskDescriptor() {
		return taskDescriptor;
	}
}
