/*
 * Contract for a step that takes an InstanceList and returns the filtered list.
 */
package com.dorsadex.nlp.uima.api.balancing.filter;

import cc.mallet.types.InstanceList;

public interface InstanceFilter {
    InstanceList filter(InstanceList instances);
}
