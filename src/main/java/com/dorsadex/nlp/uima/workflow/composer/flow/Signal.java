/*
 * Holds a signal id and name, and converts them into an Activiti Signal whose scope is global.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow;

public class Signal {
	protected String id;
	protected String name;
	
	public Signal(String id, String name) {
		this.id = id;
		this.name = name;
	}
	
	public org.activiti.bpmn.model.Signal getActivitiRepresentation(){
		org.activiti.bpmn.model.Signal signal = new org.activiti.bpmn.model.Signal();
		signal.setId(id);
		signal.setName(name);
		signal.setScope("global");
		
		return signal;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	
}
