/*
 * Builds a key value by joining the raw text of every chunk of the key tag with "|", in the order
 * getChunksOfTags returns them.
 */
package com.dorsadex.nlp.uima.workflow.task.historical;

import com.dorsadex.nlp.uima.util.Tag;
import com.dorsadex.nlp.uima.util.TaggedTextUtils;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class TextBasedStrategy implements KeyValueCollectionStrategy {

    private static final String DELIMITER = "|";

    @Override
    public String getKeyValue(Map<String, List<Tag>> tags, String keyTag) {
        return TaggedTextUtils.getChunksOfTags(tags, keyTag)
                .stream()
                .map(TaggedTextUtils::getChunkText)
                .collect(Collectors.joining(DELIMITER));
    }

}
