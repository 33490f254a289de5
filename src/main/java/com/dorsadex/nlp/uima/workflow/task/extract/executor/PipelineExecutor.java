/*
 * Contract for turning a document definition into a parsed Document with extracted fields.
 */
package com.dorsadex.nlp.uima.workflow.task.extract.executor;

import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.sdk.api.nlp.model.Document;

public interface PipelineExecutor {

    Document execute(final DocumentDefinition documentDefinition);

}
