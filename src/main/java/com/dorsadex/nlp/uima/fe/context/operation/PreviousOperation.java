/*
 * For each input element, fetches up to begin+count preceding elements of the configured type. The
 * kept ones are mapped to the input's prefixes, extended with "PR_<begin>_<begin+count>" and a
 * position suffix. That prefix is the form the skip-gram extractor parses to add its OOB marker.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Operation that is finding all elements on the left side starting from specific index down to defined end index
 * @param <C> type of elements in the input set
 * @param <K> element type
 */
public class PreviousOperation<C extends Element, K extends Element> extends BaseOperation<C, K> {

    private Class<K> type;
    private int begin;
    private int count;

    private PreviousOperation() {}

    PreviousOperation(Class<K> type, int start, int count) {
        this.type = type;
        this.begin = start;
        this.count = count;
        this.featureNamePrefix = String.join("_", "PR", String.valueOf(start), String.valueOf(start + count));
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
            final List<K> previousElements = doc.findPrevious(type, element, endIndex);
            // Index given to the first element in the returned order. It counts down to 0 and the
            // loop stops after that, so the first size-begin elements are emitted and the last
            // begin are not. For example, begin 1, count 2 and three found give start 1, then
            // suffixes "_1" and "_0", and the third element is dropped. When size is at most
            // begin, the index is -1 and nothing is emitted.
            int startIndex = Math.max(0, previousElements.size() - begin) - 1;
            List<String> prefixes = generateNewPrefixes(entry.getValue());
            for (K alongElement : previousElements) {
                if (startIndex >= 0) {
                    String indexedSuffix = "_" + String.valueOf(startIndex);
                    prefixes.forEach(pref -> result.put(alongElement, pref + indexedSuffix));
                    startIndex--;
                } else {
                    break;
                }
            }
        }

        return result;
    }

}
