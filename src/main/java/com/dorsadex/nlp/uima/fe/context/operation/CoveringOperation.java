/*
 * Works like the covered operation in the other direction. For each input element it finds the
 * elements of the configured type that cover it. Each one is mapped to the input's prefixes,
 * extended with "CI_<type>" and the covering element's list position, e.g. "..._CI_Line_0". Inputs
 * with no covering elements add nothing. A covering element shared by several inputs collects all
 * their prefixes in the list multimap.
 */
package com.dorsadex.nlp.uima.fe.context.operation;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Operation that finds all elements that are covering set of X elements
 * @param <C> type of elements in the input set
 * @param <K> element type
 */
public class CoveringOperation<C extends Element, K extends Element> extends BaseOperation<C, K> {

    private Class<K> type;

    private CoveringOperation() {}

    CoveringOperation(Class<K> type) {
        this.type = type;
        this.featureNamePrefix = String.join("_", "CI", type.getSimpleName());
    }

    @Override
    public Class<K> getOutputType() {
        return type;
    }

    @OnInit
    public void initCache(CacheBuilder cacheBuilder, Class<C> elementType) {
        // The argument order is the reverse of the covered operation's call: the input type comes
        // first here and the configured type second.
        cacheBuilder.covering(elementType, type);
    }

    public ListMultimap<K, String> apply(Document doc, ListMultimap<C, String> input) {
        final ArrayListMultimap<K, String> result = ArrayListMultimap.create();

        for (Map.Entry<C, Collection<String>> entry : input.asMap().entrySet()) {
            C element = entry.getKey();
            final List<K> elements = doc.findCovering(type, element);
            if (CollectionUtils.isNotEmpty(elements)) {
                List<String> prefixes = generateNewPrefixes(entry.getValue());
                for (int i = 0; i < elements.size(); i++) {
                    K alongElement = elements.get(i);
                    String indexedSuffix = "_" + String.valueOf(i);
                    prefixes.forEach(pref -> result.put(alongElement, pref + indexedSuffix));
                }
            }
        }

        return result;
    }

}
