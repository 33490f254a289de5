/*
 * Builds a fixed catalogue of feature extractors grouped under string keys, where each group is a
 * map from a sub-key to an extractor. The seven NER type names and three annotation classes in the
 * static fields drive every group. Each call builds a new map with fresh extractor instances.
 */
package com.dorsadex.nlp.uima.fe;

import com.dorsadex.nlp.uima.types.BlockAnnotation;
import com.dorsadex.nlp.uima.types.LineAnnotation;
import com.dorsadex.vds.nlp.fe.FeatureExtractor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cleartk.token.type.Sentence;
import org.cleartk.token.type.Token;

public class BlockConstantFeatureExtractors {
    private static final List<String> tianhaoNERs = Arrays.asList("year", "invoiceNumberMarkerWords", "invoiceDateMarkerWords", "price", "InvoiceTotalAmountMarkerWords", "currencyName", "currencyCode");
    private static final List<Class> tianhaoClasses = Arrays.asList(LineAnnotation.class, Sentence.class, Token.class);

    public static Map<String, Map<String, FeatureExtractor>> addBlockConstantFeatureExtractors() {
        final Map<String, Map<String, FeatureExtractor>> fes = new HashMap<>();

        //binary NER feature extractors
        final Map<String, FeatureExtractor> binaryNERs = new HashMap<>();
        // One boolean extractor per NER type, keyed by that type.
        tianhaoNERs.forEach(ner -> binaryNERs.put(ner, new AnnotationXContainsNERTypeY(ner)));
        fes.put("binaryNER", binaryNERs);

        // relative NER feature extractors
        tianhaoNERs.forEach(ner -> {
            final Map<String, FeatureExtractor> relativeNER = new HashMap<>();
            tianhaoNERs.forEach(innerNer -> relativeNER.put(innerNer, new NerXRelativeToNerY(ner, innerNer)));
            fes.put("relativeNER" + ner, relativeNER);
        });

        final Map<String, FeatureExtractor> countAnnotations = new HashMap<>();
        for (Class tianhaoClass : tianhaoClasses) {
            // Each counts the LineAnnotation, Sentence or Token annotations inside the
            // BlockAnnotation covering a token, keyed by the class's simple name.
            countAnnotations
                    .put(tianhaoClass.getSimpleName(), new CountAnnotationXInAnnotationY(Token.class, tianhaoClass, BlockAnnotation.class));
        }
        fes.put("CountAnnotation", countAnnotations);

        final Map<String, FeatureExtractor> minMaxTokens = new HashMap<>();
        for (Class tianhaoClass : tianhaoClasses) {
            // Token is skipped here, so this group has two entries: min and max token counts over
            // the lines of a block, and over its sentences.
            if (tianhaoClass != Token.class) {
                minMaxTokens
                        .put(tianhaoClass.getSimpleName(), new MinMaxNumberOfTokensInAnnotationX(Token.class, tianhaoClass, BlockAnnotation.class));
            }
        }
        fes.put("MinMaxAnnotation", minMaxTokens);

        return fes;
    }
}
