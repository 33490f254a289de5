/*
 * Builds one case-insensitive alternation regex from a fixed set of e-commerce phrases when the
 * class loads. It passes that regex, the mention type "has_ecommerce" and the default sofa name to
 * RegexNamedEntityAnnotator to produce the engine description. The class has no instances.
 */
package com.dorsadex.nlp.uima.ner;

import com.google.common.collect.Sets;
import com.dorsadex.nlp.uima.annotator.RegexNamedEntityAnnotator;

import java.util.Set;
import java.util.regex.Pattern;

import org.apache.uima.analysis_engine.AnalysisEngineDescription;
import org.apache.uima.cas.CAS;
import org.apache.uima.resource.ResourceInitializationException;

/**
 * The 'has_ecommerce' NER, based on a regex built from e-commerce keywords.
 */
public class ElectronicCommerceNerAnnotator {

    public static final String MENTION_TYPE = "has_ecommerce";

    /**
     * Matching is case-insensitive, so the capital in "view Cart" has no effect. HashSet order
     * decides the order of alternatives in the pattern, so where keywords overlap at the same
     * start, as "cart" and "cart item" do, which one matches can depend on that order.
     */
    private static final Set<String> E_COMMERCE_KEYWORDS = Sets.newHashSet(
            "cart item",
            "view Cart",
            "my wish list",
            "shopping cart",
            "add to cart",
            "shopping bag",
            "add to bag",
            "buy now",
            "buy online",
            "my cart",
            "cart",
            "your cart",
            "my bag",
            "your bag",
            "my basked",
            "your basket",
            "shopping basket",
            "paypal",
            "order online",
            "order now",
            "pay online",
            "mobile payments",
            "gift cards",
            "gift card",
            "eclub",
            "e-club",
            "egift",
            "e-gift",
            "start order",
            "order status",
            "track order",
            "start new order",
            "start shop",
            "online ordering",
            "shop online",
            "go online"
    );

    private static final String E_COMMERCE_KEYWORDS_PATTERN = buildKeywordPattern(E_COMMERCE_KEYWORDS);

    /**
     * Gets the DocumentAnnotatorDescriptor.
     *
     * @return The DocumentAnnotatorDescriptor, matching the e-commerce keywords.
     * @throws ResourceInitializationException the resource initialization exception
     */
    public static AnalysisEngineDescription getDescription() throws ResourceInitializationException {
        return RegexNamedEntityAnnotator.getDescription(
                CAS.NAME_DEFAULT_SOFA,
                CAS.NAME_DEFAULT_SOFA,
                E_COMMERCE_KEYWORDS_PATTERN,
                MENTION_TYPE
        );
    }

    private static String buildKeywordPattern(Set<String> keywords) {
        // Each word is quoted literally and wrapped in \s*, so "add to cart" becomes
        // \b\s*\Qadd\E\s*\s*\Qto\E\s*\s*\Qcart\E\s*\b. Words may be separated by any whitespace,
        // including none, and word boundaries sit only at the phrase ends.
        StringBuilder stringBuilder = new StringBuilder(keywords.size() * 20);
        stringBuilder.append("(?im)");
        for (String keyword : keywords) {
            stringBuilder.append("\\b");
            for (String word : keyword.split(" ")) {
                stringBuilder.append("\\s*").append(Pattern.quote(word)).append("\\s*");
            }
            stringBuilder.append("\\b");
            stringBuilder.append("|");
        }
        // Removes the trailing | left after the last keyword.
        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
        return stringBuilder.toString();
    }

    private ElectronicCommerceNerAnnotator() {}

}
