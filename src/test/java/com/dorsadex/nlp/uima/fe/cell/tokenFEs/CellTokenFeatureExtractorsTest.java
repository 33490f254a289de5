/*
 * Parses a two-by-two table into a document, tokenizes it on whitespace and marks each all-digit
 * token as a price entity. It then runs ten cell-token extractors and two context extractors over
 * all seven tokens with the time-limited executor. Each token's result is regrouped by the
 * extractor that produced it, so assertions address an extractor by its position in the list and a
 * feature by its name and value.
 */
package com.dorsadex.nlp.uima.fe.cell.tokenFEs;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.NgramWindowContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CellTokenFeatureExtractorsTest {

    /**
     * Two rows of two cells, each a label beside an amount with a currency, which gives seven
     * tokens once split on whitespace.
     */
    private static final String TABLE_DOCUMENT =
            "<page><table>"
                    + "<tr><td><line>Net Amount</line></td><td><line>12 USD</line></td></tr>"
                    + "<tr><td><line>Total</line></td><td><line>30 USD</line></td></tr>"
                    + "</table></page>";

    @Test
    public void extractsCellTokenFeaturesOfTableTokens() {
        // No gold fields are configured; the cast assumes the IE parser returns an AutoMLDocument.
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(TABLE_DOCUMENT).documentId("table.html").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        new SplitterTokenAnnotator("\\s+").process(document);
        // The document is made writable here, before the loop below adds price entities.
        document.setMode(new DocumentMode().readOnly(false));
        // Sorting by begin puts the list, and the results derived from it, in text order.
        List<Token> tokens = document.findAll(Token.class).stream()
                .sorted(Comparator.comparingInt(Token::getBegin)).collect(Collectors.toList());
        // the amounts are price entities
        for (Token token : tokens) {
            // Only "12" and "30" match, so each row's price entity covers exactly its one number
            // token.
            if (token.getText().matches("\\d+")) {
                document.add(NamedEntity.descriptor().setType("price").setBegin(token.getBegin()).setEnd(token.getEnd()));
            }
        }

        // The assertions reach extractors through extractors.get(i), so reordering or inserting
        // one shifts every lookup below. Index 10 is the n-gram window over the 3 previous tokens
        // with window size 2, and index 11 the context of next(Token, 1, 2); both use
        // LowerCaseWordshapeFE.
        List<FeatureExtractor> extractors = Arrays.asList(
                new CellTokenXxNFE(), new CellFirstTwoTokensNoCaseFE(), new CellLastTokenNoCaseFE(), new CellSizeFE(),
                new CellAnyElementRepeatedInColumnFE(), new NerOnLeftOfTokenInRowFE(), new NerOnRightOfTokenInRowFE(),
                new IsLargestPriceInColumnFE(), new IsLargestPriceInTableFE(), new TokenPositionInNerFE(),
                new NgramWindowContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(new LowerCaseWordshapeFE())
                        .addContext(new Context.Builder().operation(Operations.previous(Token.class, 3)).build())
                        .windowSize(2)
                        .build(),
                new ContextFeatureExtractor.Builder()
                        .contextClass(Token.class)
                        .featureExtractor(new LowerCaseWordshapeFE())
                        .addContext(new Context.Builder().operation(Operations.next(Token.class, 1, 2)).build())
                        .build());

        AutoMLSeparateTimeLimitFeatureExtractionExecutor executor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(30, TimeUnit.SECONDS);
        // With Token as the focus class, each token, not each cell, receives one result.
        executor.init(extractors, new DefaultCacheBuilder(), Token.class);
        executor.startDocument(document, Token.class);
        List<AutoMLFocusFeatures> results = new ArrayList<>();
        executor.extractFeatures(document, tokens, results::add);
        executor.endDocument(document);
        executor.destroy();

        // per token (in text order: Net Amount 12 USD Total 30 USD), each extractor's features
        List<Map<FeatureExtractor, Map<String, Double>>> byToken = results.stream().map(focus -> {
            // The map is keyed by the extractor instances themselves, which is why the lookups use
            // the very objects in the extractors list.
            Map<FeatureExtractor, Map<String, Double>> features = new HashMap<>();
            focus.getExtractorFeatures().forEach((fe, list) ->
                    features.put(fe, list.stream().collect(Collectors.toMap(Feature::getName, Feature::getValue, (a, b) -> a))));
            return features;
        }).collect(Collectors.toList());
        assertEquals(7, byToken.size());
        Map<FeatureExtractor, Map<String, Double>> thirty = byToken.get(5);
        Map<FeatureExtractor, Map<String, Double>> twelve = byToken.get(2);
        Map<FeatureExtractor, Map<String, Double>> total = byToken.get(4);

        // one pattern feature per distinct token of the cell
        assertEquals(2, thirty.get(extractors.get(0)).size());
        assertTrue(thirty.get(extractors.get(0)).keySet().stream().allMatch(name -> name.startsWith("XxN_")));
        // This is the first two tokens of "30 USD", lower-cased and joined with underscores after
        // the prefix.
        assertEquals(Collections.singleton("FirstTwoCaseInsensitiveTokensInCell_30_usd"), thirty.get(extractors.get(1)).keySet());
        assertEquals(Collections.singleton("CellLastTokenNoCase_usd"), thirty.get(extractors.get(2)).keySet());
        // "30 USD" is 6 characters long, the space included.
        assertEquals(6.0, thirty.get(extractors.get(3)).get("CellSize"), 0.0);
        // "30" does not occur in "12 USD", the other cell of its column; "USD" does
        assertEquals(0.0, thirty.get(extractors.get(4)).get("CAARIC_30"), 0.0);
        // Index 6 is the second USD, whose column also holds "12 USD", where USD occurs as well.
        assertEquals(1.0, byToken.get(6).get(extractors.get(4)).get("CAARIC_USD"), 0.0);
        // the row's price is on the left of the last USD and on the right of Total; nothing is left of Net
        assertTrue(byToken.get(6).get(extractors.get(5)).containsKey("NerOnLeftOfTokenInRow_price"));
        assertTrue(total.get(extractors.get(6)).containsKey("NerOnRightOfTokenInRow_price"));
        assertTrue(byToken.get(0).get(extractors.get(5)).isEmpty());
        // 30 is the largest price of its column and table, 12 is not
        assertTrue(thirty.get(extractors.get(7)).containsKey("IsLargestPriceInColumn"));
        assertTrue(thirty.get(extractors.get(8)).containsKey("IsLargestPriceInTable"));
        assertFalse(twelve.get(extractors.get(7)).containsKey("IsLargestPriceInColumn"));
        assertFalse(twelve.get(extractors.get(8)).containsKey("IsLargestPriceInTable"));
        // "30" is the whole of its price entity, and its expected position is 0.
        assertEquals(0.0, thirty.get(extractors.get(9)).get("TokenPositionInNer_price"), 0.0);
        // 3 previous tokens (12 USD Total) give 2 bigrams; Net has none before it
        assertEquals(2, thirty.get(extractors.get(10)).size());
        assertTrue(thirty.get(extractors.get(10)).keySet().stream().allMatch(name -> name.startsWith("NGW2_PR_0_3_")));
        assertTrue(byToken.get(0).get(extractors.get(10)).isEmpty());
        // next(Token, 1, 2) skips the nearest following token: Net reaches 12 and USD
        assertEquals(2, byToken.get(0).get(extractors.get(11)).size());
        // Total, at index 4, skips 30 and reaches only the final USD because nothing follows it,
        // which gives a single feature.
        assertEquals(1, byToken.get(4).get(extractors.get(11)).size());
    }
}
