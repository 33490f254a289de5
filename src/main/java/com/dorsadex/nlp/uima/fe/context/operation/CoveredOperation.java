/*
 * For each input element, finds the elements of the configured type that it covers. Every covered
 * element is mapped to each of the input's prefixes, extended with this operation's part and the
 * covered element's list position, e.g. "..._C_Token_0", "..._C_Token_1". Inputs that cover
 * nothing add no entries. A covered element reached from several inputs collects all their
 * prefixes, since the result is a list multimap.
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
 * Operation that processes all elements covered by X entities
 * @param <C> type of elements in the input set
 * @param <K> element type
 */
public class CoveredOperation<C extends Element, K extends Element> extends BaseOperation<C, K> {

    private Class<K> type;

    private CoveredOperation() {}

    CoveredOperation(Class<K> type) {
        this.type = type;
        // Gives a name part such as "C_Token" for a Token type.
        this.featureNamePrefix = String.join("_", "C", type.getSimpleName());
    }

    @Override
    public Class<K> getOutputType() {
        return type;
    }

    @OnInit
    public void initCache(CacheBuilder cacheBuilder, Class<C> elementType) {
        // Registers the covered relation between the output type and the input element type with
        // the cache builder.
        cacheBuilder.covered(type, elementType);
    }

    public ListMultimap<K, String> apply(Document doc, ListMultimap<C, String> input) {
        final ArrayListMultimap<K, String> result = ArrayListMultimap.create();

        for (Map.Entry<C, Collection<String>> entry : input.asMap().entrySet()) {
            C element = entry.getKey();
            final List<K> elements = doc.findCovered(type, element);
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
