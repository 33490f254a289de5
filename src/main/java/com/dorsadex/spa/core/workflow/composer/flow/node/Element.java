/*
 * Base of the composer's flow nodes, holding a parent flow, an id, a name and a map of execution
 * listeners. Each subclass turns itself into an Activiti BPMN element in buildFlowElement and adds
 * it to the given container. buildListeners writes each registered listener onto that element as
 * an Activiti executionListener extension element, with its parameters as nested field elements.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.google.common.base.MoreObjects;
import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.activiti.bpmn.model.BaseElement;
import org.activiti.bpmn.model.ExtensionAttribute;
import org.activiti.bpmn.model.ExtensionElement;
import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.engine.delegate.ExecutionListener;

public abstract class Element {

    protected static final String ACTIVITI_NAMESPACE = "http://activiti.org/bpmn";

    protected Flow parent;

    protected String id;

    protected String name;

    /**
     * Keyed by listener class, so adding the same class again replaces its parameters instead of
     * adding a second listener.
     */
    protected Map<Class<? extends ExecutionListener>, Map<String, String>> listeners = new HashMap<>();

    public Element(Flow parent, String id, String name) {
        this.parent = parent;
        this.id = id;
        this.name = name;
    }

    /**
     * Each subclass decides whether to call buildListeners. Among these nodes only Split and
     * TaskNode do, so listeners added to any other node are never written out.
     */
    public abstract void buildFlowElement(FlowElementsContainer container);

    public Flow getParent() {
        return parent;
    }

    public void setParent(Flow owner) {
        this.parent = owner;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void addListener(Class<? extends ExecutionListener> listenerClass, Map<String, String> parameters) {
        listeners.put(listenerClass, parameters);
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("id", id)
                .add("name", name)
                .toString();
    }

    /**
     * Writes one executionListener extension element per entry, in HashMap iteration order. Each
     * is set to fire on the "start" event and names the listener class in its class attribute.
     */
    protected void buildListeners(BaseElement node) {
        for (Entry<Class<? extends ExecutionListener>, Map<String, String>> listenerEntry : listeners.entrySet()) {
            buildListener(node, listenerEntry.getKey(), listenerEntry.getValue());
        }
    }

    private void buildListener(BaseElement node, Class<? extends ExecutionListener> listenerClass, Map<String, String> parameters) {
        ExtensionElement listenerElement = new ExtensionElement();
        listenerElement.setName("executionListener");
        listenerElement.setNamespace(ACTIVITI_NAMESPACE);

        addExtensionAttribute(listenerElement, "event", "start");
        addExtensionAttribute(listenerElement, "class", listenerClass.getName());

        buildFieldsForListener(parameters, listenerElement);

        node.addExtensionElement(listenerElement);
    }

    /**
     * Each parameter becomes a field element named by its key, holding a string child whose text
     * is the value. For {"a": "1"} that is a field with name="a" and string text "1".
     */
    private void buildFieldsForListener(Map<String, String> parameters, ExtensionElement listenerElement) {
        for (Entry<String, String> paramEntry : parameters.entrySet()) {
            ExtensionElement paramElement = new ExtensionElement();
            paramElement.setName("field");
            paramElement.setNamespace(ACTIVITI_NAMESPACE);

            addExtensionAttribute(paramElement, "name", paramEntry.getKey());

            ExtensionElement valueElement = new ExtensionElement();
            valueElement.setName("string");
            valueElement.setNamespace(ACTIVITI_NAMESPACE);
            valueElement.setElementText(paramEntry.getValue());
            paramElement.addChildElement(valueElement);

            listenerElement.addChildElement(paramElement);
        }
    }

    /**
     * Attributes get no namespace of their own; only the enclosing elements carry
     * ACTIVITI_NAMESPACE.
     */
    private void addExtensionAttribute(ExtensionElement extElement, String name, String value) {
        ExtensionAttribute attrId = new ExtensionAttribute(name);
        attrId.setValue(value);
        extElement.addAttribute(attrId);
    }
}
