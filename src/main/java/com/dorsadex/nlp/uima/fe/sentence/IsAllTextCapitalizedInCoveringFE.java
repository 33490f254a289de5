/*
 * Emits one constant positive feature when the first search-class element found covering or
 * covered by the focus element has tokens, and every non-blank token starts with an upper-case
 * letter. In every other case, including when no such element exists, nothing is emitted; no
 * feature is ever produced for a false result.
 */
package com.dorsadex.nlp.uima.fe.sentence;

import com.google.common.collect.Iterables;
import com.dorsadex.nlp.uima.util.ElementExtractorUtil;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.cache.CacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

@FeatureName("IsAllTextCapitalizedInCovering")
public class IsAllTextCapitalizedInCoveringFE<S extends Element, F extends Element> implements FeatureExtractor<F> {

    public static final String FEATURE_NAME = "IsAllTextCapitalizedInCovering";
    /**
     * A single shared instance that every positive result returns.
     */
    private static final Feature POSITIVE_FEATURE = new Feature(FEATURE_NAME, 1.0);

    private Class<S> searchClass;

    public IsAllTextCapitalizedInCoveringFE(Class<S> searchClass) {
        this.searchClass = searchClass;
    }

    @OnInit
    public void onInit(CacheBuilder cacheBuilder, Class<F> focusClass) {
        // These registrations correspond to the covering and covered lookups that extract makes
        // between the focus class, the search class and tokens.
        cacheBuilder.covering(focusClass, searchClass);
        cacheBuilder.covered(searchClass, focusClass);
        cacheBuilder.covered(Token.class, searchClass);
    }

    @Override
    public Collection<Feature> extract(Document document, F element) {
        // Only the first element found is checked; when none is found, no feature is returned.
        Element focusElement = Iterables.getFirst(ElementExtractorUtil.findAllFocusElementsCoveringOrCovered(document, searchClass, element), null);
        if (focusElement == null) {
            return Collections.emptyList();
        } else {
            boolean result = true;
            List<Token> tokens = document.findCovered(Token.class, focusElement);
            for (Token token : tokens) {
                // Trimming ignores surrounding whitespace, and tokens that are blank after
                // trimming are skipped. Only the first character is tested, so "Hello" passes
                // while "hello" and "123" fail.
                String trim = token.getText().trim();
                if (!trim.isEmpty() && !Character.isUpperCase(trim.charAt(0))) {
                    result = false;
                    break;
                }
            }
            // An element with no tokens leaves result true but still yields no feature.
            if (result && !tokens.isEmpty()) {
                return Collections.singletonList(POSITIVE_FEATURE);
            }

        }
        return Collections.emptyList();
    }
}
