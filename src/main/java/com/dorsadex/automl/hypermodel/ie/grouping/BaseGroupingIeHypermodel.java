/*
 * Declares an empty Hypermodel subclass whose annotations alone mark it with the GROUPING
 * capability and name GroupingComposer as its workflow composer.
 */
package com.dorsadex.automl.hypermodel.ie.grouping;

import com.dorsadex.automl.search.grouping.composer.GroupingComposer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;

@WorkflowComposer(GroupingComposer.class)
@Capabilities(Capability.GROUPING)
public class BaseGroupingIeHypermodel extends Hypermodel {
}
