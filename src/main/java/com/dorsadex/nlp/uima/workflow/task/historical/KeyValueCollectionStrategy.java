/*
 * Derives one key value from a document's tags for a given key tag.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.dorsadex.nlp.uima.util.Tag;

import java.util.List;
import java.util.Map;

public interface KeyValueCollectionStrategy {

    String getKeyValue(Map<String, List<Tag>> tags, String keyTag);

}
