/*
 * Emits at most one binary feature per element, naming the first dictionary keyword that appears
 * as a substring of the element's text. The keyword collection is read from the injected
 * dictionary provider once, in the OnInit method, and must be non-empty there. extract reads the
 * keywords field directly, so it depends on initialize having run first; before that the field is
 * null.
 */
package com.dorsadex.automl.hypermodel.classify.multi.test.provider.fe;

import com.dorsadex.vds.sdk.api.exception.SdkException;
import com.dorsadex.vds.sdk.api.nlp.annotation.DependsOn;
import com.dorsadex.vds.sdk.api.nlp.annotation.OnInit;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.fe.annotation.FeatureName;
import com.dorsadex.vds.sdk.api.nlp.model.Document;
import com.dorsadex.vds.sdk.api.nlp.model.Element;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;

@DependsOn(Token.class)
@FeatureName(ContainsKeywordsFE.FEATURE_NAME)
public class ContainsKeywordsFE<F extends Element> implements FeatureExtractor<F> {

    /**
     * Prefix for the emitted feature name, with the matched keyword appended: keyword "total"
     * yields "CntnsKwrds_total".
     */
    public static final String FEATURE_NAME = "CntnsKwrds_";

    private Collection<String> keywords;
    private DictionaryProvider<String> dictionaryProvider;

    public ContainsKeywordsFE(DictionaryProvider<String> dictionaryProvider) {
        this.dictionaryProvider = dictionaryProvider;
    }

    @OnInit
    public void initialize() {
        keywords = dictionaryProvider.getDictionary();
        // Failing at init turns an empty or null dictionary into an immediate error, instead of an
        // extractor that would never emit a feature.
        if (CollectionUtils.isEmpty(keywords)) {
            throw new SdkException("Empty keywords for Contains Keyword FE");
        }
    }

    @Override
    public Collection<Feature> extract(Document document, Element element) {
        // Yields a singleton list holding one feature of value 1.0 when a keyword matches,
        // otherwise an empty list.
        return findMatchKeyword(element.getText())
                .map(x -> Collections.singletonList(new Feature(FEATURE_NAME + x, 1.0)))
                .orElseGet(Collections::emptyList);
    }

    /**
     * The match is a case-sensitive substring test, and iteration order decides the winner: text
     * "net total" with keywords ["total", "net"] yields "total".
     */
    private Optional<String> findMatchKeyword(String fieldValue) {
        return keywords.stream()
                .filter(fieldValue::contains)
                .findFirst();
    }
}
