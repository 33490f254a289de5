/*
 * Emits a BPMN sequence flow between two elements. The ends are resolved only at build time, so a
 * ParallelFlow linked before its begin or end still gets its gateway ids, as long as both exist by
 * then. Equality drives the merging in Flow.link.
 */
package com.dorsadex.spa.core.workflow.composer.flow.node;

import com.dorsadex.spa.core.workflow.composer.flow.Flow;

import java.util.Objects;

import org.activiti.bpmn.model.FlowElementsContainer;
import org.activiti.bpmn.model.SequenceFlow;

/**
 * Sequence flow between two elements, optionally guarded by a condition. A compound element (a
 * parallel flow) is entered at its start node and left from its end node. Two links are equal when
 * they join the same elements under the same condition.
 */
public class Link extends Element {

    private final Element from;
    private final Element to;
    private final String condition;

    public Link(Flow parent, String id, String name, Element from, Element to, String condition) {
        super(parent, id, name);
        this.from = from;
        this.to = to;
        this.condition = condition;
    }

    public Element getFrom() {
        return from;
    }

    public Element getTo() {
        return to;
    }

    public String getCondition() {
        return condition;
    }

    @Override
    public void buildFlowElement(FlowElementsContainer container) {
        // E.g. a link into a ParallelFlow targets its split's id, and a link out of one starts at
        // its join's id.
        SequenceFlow flow = new SequenceFlow(sourceId(from), targetId(to));
        flow.setId(id);
        flow.setName(name);
        // A null condition leaves the flow unconditional.
        flow.setConditionExpression(condition);
        container.addFlowElement(flow);
    }

    private static String sourceId(Element element) {
        return element instanceof ICompoundElement ? ((ICompoundElement) element).getEndElementId() : element.getId();
    }

    private static String targetId(Element element) {
        return element instanceof ICompoundElement ? ((ICompoundElement) element).getStartElementId() : element.getId();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Link)) {
            return false;
        }
        Link link = (Link) o;
        // Ends are compared by identity and the condition by value; id and name are ignored, so
        // two links with different names can still be equal.
        return from == link.from && to == link.to && Objects.equals(condition, link.condition);
    }

    @Override
    public int hashCode() {
        // Identity hashes match the == comparison in equals, so equal links always hash alike.
        return Objects.hash(System.identityHashCode(from), System.identityHashCode(to), condition);
    }
}
