/*
 * For each input element, selects the following elements of the configured type in a window from
 * begin to begin+count. Each is mapped to the input's prefixes, extended with
 * "FL_<begin>_<begin+count>" and the element's absolute position within that window. Fewer
 * elements are emitted when the document has fewer following elements than the window needs.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Operation that is filtering all following elements starting from specific index up to defined end index
 * @param <C> type of elements in the input set
 * @param <K> element type
 */
public class NextOperation<C extends Element, K extends Element> extends BaseOperation<C, K> {

    private Class<K> type;
    private int begin;
    private int count;

    private NextOperation() {}

    NextOperation(Class<K> type, int start, int count) {
        this.type = type;
        this.begin = start;
        this.count = count;
        // For example, start 1 and count 2 give "FL_1_3".
        this.featureNamePrefix = String.join("_", "FL", String.valueOf(start), String.valueOf(start + count));
    }

    @Override
    public Class<K> getOutputType() {
        return type;
    }

    public ListMultimap<K, String> apply(Document doc, ListMultimap<C, String> input) {
        int endIndex = begin + count;
        final ArrayListMultimap<K, String> result = ArrayListMultimap.create();

        for (Map.Entry<C, Collection<String>> entry : input.asMap().entrySet()) {
            C element = entry.getKey();
            // Fetches up to begin+count following elements, then drops the first begin. With begin
            // 1, count 2 and three found, the second and third are kept.
            List<K> neighbors = doc.findNext(type, element, endIndex)
                    .stream()
                    .skip(begin)
                    .limit(count)
                    .collect(Collectors.toList());
            List<String> prefixes = generateNewPrefixes(entry.getValue());
            // Suffixes start at begin rather than 0, so the two kept elements in that example get
            // "_1" and "_2".
            int index = begin;
            for (K alongElement : neighbors) {
                String indexedSuffix = "_" + String.valueOf(index);
                prefixes.forEach(pref -> result.put(alongElement, pref + indexedSuffix));
                index++;
            }
        }

        return result;
    }

}
