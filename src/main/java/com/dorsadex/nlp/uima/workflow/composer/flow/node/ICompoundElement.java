/*
 * Exposes the ids of a compound node's first and last inner elements.
 */
package com.dorsadex.nlp.uima.workflow.composer.flow.node;

public interface ICompoundElement {

    String getStartElementId();

    String getEndElementId();

}
