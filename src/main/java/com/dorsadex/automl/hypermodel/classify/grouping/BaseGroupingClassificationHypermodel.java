/*
 * Base hypermodel for grouping models that fixes only the workflow composer and the GROUPING
 * capability. It carries no ModelDescription or HypermodelConfiguration.
 */
package com.dorsadex.automl.hypermodel.classify.grouping;

import com.dorsadex.automl.search.grouping.composer.GroupingComposer;
import com.dorsadex.nlp.uima.workflow.model.Capabilities;
import com.dorsadex.nlp.uima.workflow.model.Capability;
import com.dorsadex.nlp.uima.workflow.model.Hypermodel;
import com.dorsadex.vds.nlp.model.description.WorkflowComposer;

@WorkflowComposer(GroupingComposer.class)
@Capabilities(Capability.GROUPING)
public class BaseGroupingClassificationHypermodel extends Hypermodel {

}
