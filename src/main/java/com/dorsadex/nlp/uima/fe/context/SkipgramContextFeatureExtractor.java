/*
 * Builds one combined skip-gram feature for an element. Each context's operations add their
 * prefixes to a shared name, and each context is run to find related elements. The wrapped
 * extractor's features for those elements, ordered by begin offset, are joined into a single
 * feature named SG_<prefixes>_<features> with value 1.0. A context whose prefix is exactly a
 * PR_<skip>_<all> prefix also adds an OOB marker when fewer elements were found than requested.
 */
package com.dorsadex.nlp.uima.fe.context;

import com.google.common.base.Joiner;
import com.dorsadex.nlp.uima.fe.context.operation.Operation;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SkipgramContextFeatureExtractor<F extends Element, S extends Element> extends NgramContextFeatureExtractor<F, S> {

    private static final Logger logger = LoggerFactory.getLogger(SkipgramContextFeatureExtractor.class);

    private static final String GROUP_NAME_COUNT_SKIP_ELEMENTS = "countSkipElements";
    private static final String GROUP_NAME_COUNT_ALL_ELEMENTS = "countAllElements";
    /**
     * Matches the prefix that PreviousOperation builds, PR_<start>_<start+count>. So
     * countAllElements minus countSkipElements is the requested count.
     */
    private static final String OPERATION_PATTERN_TO_GET_COUNT_ELEMENTS = "PR_(?<countSkipElements>\\d+)_(?<countAllElements>\\d+)";
    private static final String MISSING_ELEMENT_TEXT = "OOB"; //Out of bound
    private static final Pattern PREFIX_PATTERN = Pattern.compile(OPERATION_PATTERN_TO_GET_COUNT_ELEMENTS);

    private SkipgramContextFeatureExtractor() {
    }

    protected SkipgramContextFeatureExtractor(SkipgramContextFeatureExtractor.Builder<F, S> builder) {
        this.contextClass = builder.contextClass;
        this.extractor = builder.extractor;
        this.contexts = builder.contexts;
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // Collects the prefixes of all contexts and is never reset. A context runs once any
        // earlier context has added a prefix, and the final name lists every context's prefixes in
        // order.
        String namePrefix = null;

        // Because of skipNulls, the first join onto a null accumulator yields only the new part.
        // For example, join(null, "PR_0_3") gives "PR_0_3".
        Joiner joiner = Joiner.on("_").skipNulls();
        String features = null;
        for (Context<F, S> context : contexts) {
            String contextPrefix = null;
            for (Operation operation : context.getOperations()) {
                final String operationPrefix = operation.getOperationPrefix();
                namePrefix = joiner.join(namePrefix, operationPrefix);
                contextPrefix = joiner.join(contextPrefix, operationPrefix);
            }
            if (StringUtils.isNotEmpty(namePrefix)) {
                // Keying by begin offset puts the joined features in document order. Elements with
                // equal begin offsets share one key, and the later mapping replaces the earlier
                // one.
                final Map<S, Collection<String>> elementGroups = new TreeMap<>(Comparator.comparingInt(Element::getBegin));
                elementGroups.putAll(context.execute(document, element).asMap());
                if (StringUtils.isNotEmpty(contextPrefix)) {
                    // String.matches needs the whole prefix to fit the pattern. A context that
                    // chains another operation before or after the PR part gets no marker.
                    if (contextPrefix.matches(OPERATION_PATTERN_TO_GET_COUNT_ELEMENTS)) {
                        int countAllElements = parseGroupCount(contextPrefix, GROUP_NAME_COUNT_ALL_ELEMENTS);
                        if (countAllElements - parseGroupCount(contextPrefix, GROUP_NAME_COUNT_SKIP_ELEMENTS) > elementGroups.size()) {
                            // StringUtils.join concatenates with no separator. For example, PR_0_3
                            // with only two previous elements found compares 3 > 2 and adds the
                            // marker "OOB3=1.0".
                            String outOfBoundMarker = StringUtils.join(MISSING_ELEMENT_TEXT, document.findPrevious(element.getClass(), element, countAllElements).size() + 1);
                            features = joiner.join(features, String.join("=", outOfBoundMarker, "1.0"));
                        }

                    }
                }
                for (Map.Entry<S, Collection<String>> entry : elementGroups.entrySet()) {
                    for (Feature feature : extractor.extract(document, entry.getKey())) {
                        // Each feature is repeated once per prefix string attached to the element,
                        // joined by "_". An element reached by two paths with w=1.0 adds
                        // "w=1.0_w=1.0".
                        features = joiner.join(features, StringUtils.repeat(String.join("=", feature.getName(), String.valueOf(feature.getValue())), "_", entry.getValue().size()));
                    }
                }
            }
        }
        // features can be non-empty only after some context ran, so namePrefix is non-null here.
        if (StringUtils.isNotEmpty(features)) {
            return Collections.singletonList(new Feature(String.join("_", "SG", namePrefix, features), 1d));
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Returns 0 when the prefix does not contain the pattern, or when the digits overflow an int.
     * The overflow case also logs a warning.
     */
    private static int parseGroupCount(String operationPrefix, String groupName) {
        Matcher matcher = PREFIX_PATTERN.matcher(operationPrefix);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(groupName));
            } catch (NumberFormatException e) {
                logger.warn("Could not parse {} from {} ", groupName, operationPrefix);
            }
        }
        return 0;
    }

    public static class Builder<F1 extends Element, S1 extends Element> extends ContextFeatureExtractor.Builder<F1, S1> {

        @Override
        public SkipgramContextFeatureExtractor<F1, S1> build() {
            return new SkipgramContextFeatureExtractor<>(this);
        }

    }

}
