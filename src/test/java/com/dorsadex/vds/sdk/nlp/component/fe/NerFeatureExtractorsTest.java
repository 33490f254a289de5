/*
 * Runs feature extractors over the tokens of a parsed three-row table, a header row followed by
 * two data rows, and checks the feature names and values produced for chosen tokens.
 * parseWithEntities splits the table on white space and marks numbers and one word as named
 * entities. extract drives the time-limited executor through init, startDocument, extractFeatures,
 * endDocument and destroy. It collects every feature of each focus token into a map keyed by token
 * text plus begin offset. The first test builds extractors one by one with explicit settings, and
 * the second uses the groups the FE configuration classes provide.
 */
package com.dorsadex.vds.sdk.nlp.component.fe;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.fe.ner.NerCoveredByElementFE;
import com.dorsadex.nlp.uima.fe.ner.PreviousBlockSameLineCoveredNersFE;
import com.dorsadex.nlp.uima.fe.ner.PreviousCellSameLineCoveredNersFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.ColumnHeaderFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.ContextDirection;
import com.dorsadex.nlp.uima.fe.onlinemodel.FirstLeftCellFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.LineTokenOcrFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.NearestTopNonNumberCellFE;
import com.dorsadex.nlp.uima.fe.onlinemodel.PageNumberFE;
import com.dorsadex.nlp.uima.fe.token.DistanceToNearestNerTypeFE;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.NerBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.PositionBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.StructureBasedFeConfiguration;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.CellSameLineKeywordsFE;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.AreFollowingTokensCapitalizedBeforeNerFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFirstNerInFocusElementFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFocusElementExactSameToNerFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFocusElementWithNerFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsLastNerInFocusElementFE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import utils.SimilarityUtilities.SimilarityType;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The NER, keyword, position and table-structure feature extractors of the hypermodel FE configurations, run on token focus
 * through the AutoML feature extraction executor over a parsed two-row invoice table.
 */
public class NerFeatureExtractorsTest {

    /**
     * The header row holds Item and Price. The next row holds an invoice number with the price 12,
     * and the last holds Total amount with 30 USD. Each cell holds a single line.
     */
    private static final String TABLE_DOCUMENT =
            "<page><table>"
                    + "<tr><td><line>Item</line></td><td><line>Price</line></td></tr>"
                    + "<tr><td><line>Invoice No 1042</line></td><td><line>12</line></td></tr>"
                    + "<tr><td><line>Total amount</line></td><td><line>30 USD</line></td></tr>"
                    + "</table></page>";

    @Test
    public void extractsNerKeywordAndStructureFeaturesOfTableTokens() {
        AutoMLDocument document = parseWithEntities();
        Map<String, Token> tokens = new HashMap<>();
        // putIfAbsent keeps the first token found for each text.
        document.findAll(Token.class).forEach(token -> tokens.putIfAbsent(token.getText(), token));
        Token thirty = document.findAll(Token.class).stream().filter(t -> t.getText().equals("30")).findFirst().get();
        // Reducing to the second argument yields the last USD token in findAll order.
        Token lastUsd = document.findAll(Token.class).stream().filter(t -> t.getText().equals("USD"))
                .reduce((first, second) -> second).get();
        // the last row as two layout blocks side by side
        Token amount = tokens.get("amount");
        // The left block runs from Total through amount and the right block from 30 through USD.
        // Their vertical ranges 200 to 220 and 202 to 218 overlap, and the right block starts at
        // 150 after the left one ends at 100. So the right block has the left one before it on the
        // same line.
        document.add(LayoutBlock.descriptor().setLeft(0).setRight(100).setTop(200).setBottom(220)
                .setBegin(tokens.get("Total").getBegin()).setEnd(amount.getEnd()));
        document.add(LayoutBlock.descriptor().setLeft(150).setRight(250).setTop(202).setBottom(218)
                .setBegin(thirty.getBegin()).setEnd(lastUsd.getEnd()));

        // Feature names carry each extractor's settings. For example, PESLKM_Cell_total comes from
        // the cell keyword extractor with keyword total, and KwrdFrInAnn_usd_Table comes from the
        // frequency extractor counting usd in the table.
        List<FeatureExtractor> extractors = Arrays.asList(
                new PreviousBlockSameLineCoveredNersFE(), new PreviousElementSameLineKeywordsMatchFE(LayoutBlock.class, Arrays.asList("amount")),
                new IsFirstNerInFocusElementFE(Table.class), new IsLastNerInFocusElementFE(Table.class),
                new IsFocusElementWithNerFE(Row.class, true), new IsFocusElementExactSameToNerFE(Token.class, false),
                new AreFollowingTokensCapitalizedBeforeNerFE(), new PreviousCellSameLineCoveredNersFE(),
                new NerCoveredByElementFE(), new DistanceToNearestNerTypeFE(),
                new FocusElementKeywordsFE(Arrays.asList("AMOUNT"), Line.class, false),
                new FocusElementKeywordsFrequencyFE(Arrays.asList("usd"), Table.class, false),
                new PreviousElementSameLineKeywordsMatchFE(Cell.class, Arrays.asList("total", "item")),
                new CellSameLineKeywordsFE(Arrays.asList("total")),
                new SimilarityToKeywordsFE(Arrays.asList("totals"), SimilarityType.NormalizedLevenshtein, false),
                new PositionInCoveringFE(Token.class, Line.class),
                new com.dorsadex.vds.nlp.uima.fe.sentence.position.PositionInCoveringFE(Cell.class),
                new ColumnHeaderFE(), new FirstLeftCellFE(), new NearestTopNonNumberCellFE(),
                new LineTokenOcrFE(3, ContextDirection.LEFT), new PageNumberFE());
        // The focus tokens are the whole invoice row's first cell, the label, and both ends of the
        // last price cell.
        Map<String, Map<String, Double>> features = extract(document, extractors, Arrays.asList(tokens.get("Invoice"),
                tokens.get("No"), tokens.get("1042"), tokens.get("Total"), thirty, lastUsd));
        // Keys repeat extract's scheme of token text followed by begin offset.
        Map<String, Double> thirtyFeatures = features.get("30" + thirty.getBegin());
        Map<String, Double> usdFeatures = features.get("USD" + lastUsd.getBegin());
        Map<String, Double> invoiceFeatures = features.get("Invoice" + tokens.get("Invoice").getBegin());
        Map<String, Double> totalFeatures = features.get("Total" + tokens.get("Total").getBegin());
        Map<String, Double> numberFeatures = features.get("1042" + tokens.get("1042").getBegin());

        // NER: 12 is the first price of the table, 30 the last; only Total is a label, the first of the document
        assertTrue(thirtyFeatures.containsKey("LNIFA_price_Table") && !thirtyFeatures.containsKey("FNF_price_Table"));
        // Total is the only label entity, so it is both the first and the last label of the table.
        assertTrue(totalFeatures.containsKey("FNF_label_Table") && totalFeatures.containsKey("LNIFA_label_Table"));
        assertTrue(thirtyFeatures.containsKey("FWN_Row_1_1stInDoc_label_Row") && thirtyFeatures.containsKey("FWN_Row_1_price_Row"));
        assertTrue(numberFeatures.containsKey("FWN_Row_1_1stInDoc_invoiceNumber_Row"));
        // FSTN comes from the exact-same-to-NER extractor on tokens: 30 is itself a price entity
        // and USD is not.
        assertTrue(thirtyFeatures.containsKey("FSTN_price_Token") && !usdFeatures.containsKey("FSTN_price_Token"));
        // After Invoice come only capitalized tokens up to the entity 1042, so Invoice and No
        // carry the feature. 1042 is the entity itself and does not.
        assertTrue(invoiceFeatures.containsKey("AreAllFollowingTokensCapitalizedBeforeNer"));
        assertTrue(features.get("No" + tokens.get("No").getBegin()).containsKey("AreAllFollowingTokensCapitalizedBeforeNer"));
        assertTrue(!numberFeatures.containsKey("AreAllFollowingTokensCapitalizedBeforeNer"));
        // USD's cell has the Total amount cell on its left on the same line, and that cell covers
        // the one label entity, so the count is 1.
        assertEquals(1.0, usdFeatures.get("PCSLCN_label"), 0.0);
        // Total's block has no block before it on its line, so it lacks the feature.
        assertTrue(usdFeatures.containsKey("PBSLCN_label") && !totalFeatures.containsKey("PBSLCN_label"));
        // 30 is covered by a price entity, so its coverage is 1 and its distance to the nearest
        // price is 0.
        assertEquals(1.0, thirtyFeatures.get("NCBE_price"), 0.0);
        assertEquals(0.0, thirtyFeatures.get("DisToNer_price"), 0.0);
        // USD is not a price, so its distance is positive, but it must be smaller than the
        // distance 1042 has to its nearest price.
        assertTrue(usdFeatures.get("DisToNer_price") > 0.0 && usdFeatures.get("DisToNer_price") < numberFeatures.get("DisToNer_price"));
        // keywords: case insensitive in the token's line, counted in the table, in the left cell's same line
        assertTrue(totalFeatures.containsKey("KwrdInAnn_amount_Line") && !usdFeatures.containsKey("KwrdInAnn_amount_Line"));
        // A single case-insensitive occurrence of usd in the table gives 1.0.
        assertEquals(1.0, usdFeatures.get("KwrdFrInAnn_usd_Table"), 0.0);
        // The cell left of USD is Total amount, which matches total and not item. The Item header
        // cell is not on USD's line.
        assertTrue(usdFeatures.containsKey("PESLKM_Cell_total") && !usdFeatures.containsKey("PESLKM_Cell_item"));
        // The keyword amount lies in the left layout block added above, before 30's block on the
        // same line.
        assertTrue(thirtyFeatures.containsKey("PESLKM_LayoutBlock_amount"));
        // total appears in a cell on USD's line, so the value is 1.
        assertEquals(1.0, usdFeatures.get("SLKwrd=total"), 0.0);
        // Between totals and Total there is one insertion over the six letters of totals, which
        // gives 1 - 1/6. So the capital T does not count as an edit. The key embeds the similarity
        // type's ordinal.
        assertEquals(1.0 - 1.0 / 6, totalFeatures.get("SmlKwrds_" + SimilarityType.NormalizedLevenshtein.ordinal() + "_0_totals"), 1e-9);
        // position and table structure; the nearest top non-number cell skips 12
        assertEquals(1.0, usdFeatures.get("Token_posIn_Line"), 0.0);
        // USD ends its cell and 30 begins it, and the cell holds more than one token.
        assertTrue(usdFeatures.containsKey("pos_in_cell_end") && thirtyFeatures.containsKey("pos_in_cell_begin")
                && usdFeatures.containsKey("cell_size_many"));
        // The column header price comes from the header row above. The left cell's text appears
        // lowercased as total amount.
        assertTrue(usdFeatures.containsKey("ColumnHeader_price") && usdFeatures.containsKey("FirstLeftCell_total amount"));
        // Total's cell is in the first column, so it lacks the left-cell feature that USD has.
        assertTrue(usdFeatures.containsKey("NearestTopNonNumberCell_price") && !totalFeatures.containsKey("FirstLeftCell_total amount"));
        // With a window of 3 to the left, USD sees 30 one token away. amount, which sits in the
        // other cell, is not reported two tokens to the left.
        assertTrue(usdFeatures.containsKey("LineTokenOcr_LEFT_1_30") && !usdFeatures.containsKey("LineTokenOcr_LEFT_2_amount"));
        // 1042 has invoice two tokens to its left in the same line, lowercased.
        assertTrue(numberFeatures.containsKey("LineTokenOcr_LEFT_2_invoice"));
        assertTrue(usdFeatures.containsKey("PageNumber"));
    }

    @Test
    public void featureExtractorConfigurationGroupsRunOnTableTokens() {
        AutoMLDocument document = parseWithEntities();
        List<FeatureExtractor> extractors = new ArrayList<>();
        NerBasedFeConfiguration nerConfiguration = new NerBasedFeConfiguration();
        extractors.addAll(nerConfiguration.focusWithNerFEGroup());
        extractors.addAll(nerConfiguration.firstNerInFocusFEGroup());
        extractors.addAll(nerConfiguration.distanceToNerFEGroup());
        extractors.addAll(new StructureBasedFeConfiguration().structureFeGroup());
        extractors.addAll(new PositionBasedFeConfiguration().positionFEGroup());
        // Every token is a focus token, so the map must hold one entry per token. This works only
        // because every text plus begin offset is distinct.
        List<Token> tokens = new ArrayList<>(document.findAll(Token.class));
        Map<String, Map<String, Double>> features = extract(document, extractors, tokens);

        Token thirty = tokens.stream().filter(t -> t.getText().equals("30")).findFirst().get();
        Map<String, Double> thirtyFeatures = features.get("30" + thirty.getBegin());
        assertEquals(tokens.size(), features.size());
        // 30 lies inside a price entity, so it gets both the cell-with-NER feature and the
        // covered-by-entity feature.
        assertTrue(thirtyFeatures.containsKey("FWN_Cell_0_price_Cell") && thirtyFeatures.containsKey("NCBE_price"));
        // 30 is the first price of its cell and row, 12 the first of the table and the page
        assertTrue(thirtyFeatures.containsKey("FNF_price_Row") && !thirtyFeatures.containsKey("FNF_price_Table")
                && !thirtyFeatures.containsKey("FNF_price_Page"));
        // The right-hand neighbor USD appears lowercased in the OCR context feature.
        assertTrue(thirtyFeatures.containsKey("ColumnHeader_price") && thirtyFeatures.containsKey("LineTokenOcr_RIGHT_1_usd"));
        // 30 is a one-token entity, so its position inside the covering entity is 0.
        assertEquals(0.0, thirtyFeatures.get("Token_posIn_NamedEntity"), 0.0);
        // Positions count from 0: the price cell is second in its row, and the last row is third
        // in the table after the header.
        assertEquals(1.0, thirtyFeatures.get("Cell_posIn_Row"), 0.0);
        assertEquals(2.0, thirtyFeatures.get("Row_posIn_Table"), 0.0);
    }

    /**
     * The parsed table, split into tokens on white space, with the numbers as price or invoice number entities and
     * "Total" as a label entity.
     */
    private static AutoMLDocument parseWithEntities() {
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(TABLE_DOCUMENT).documentId("invoice.html").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        new SplitterTokenAnnotator("\\s+").process(document);
        document.setMode(new DocumentMode().readOnly(false));
        // Copying the token list keeps the loop over a fixed list while entities are added to the
        // document.
        for (Token token : new ArrayList<>(document.findAll(Token.class))) {
            // Numbers longer than two digits become invoiceNumber, so 1042 is one. Shorter ones
            // such as 12 and 30 become price.
            if (token.getText().matches("\\d+")) {
                document.add(NamedEntity.descriptor().setType(token.getText().length() > 2 ? "invoiceNumber" : "price")
                        .setBegin(token.getBegin()).setEnd(token.getEnd()));
            } else if (token.getText().equals("Total")) {
                document.add(NamedEntity.descriptor().setType("label").setBegin(token.getBegin()).setEnd(token.getEnd()));
            }
        }
        return document;
    }

    /**
     * Features of each focus token, keyed by the token text followed by its begin.
     */
    private static Map<String, Map<String, Double>> extract(AutoMLDocument document, List<FeatureExtractor> extractors,
                                                            List<Token> focusTokens) {
        // The executor is built with a 30-second limit.
        AutoMLSeparateTimeLimitFeatureExtractionExecutor executor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(30, TimeUnit.SECONDS);
        // init takes the extractors, a cache builder and the focus type. startDocument runs before
        // extraction and endDocument after it, with destroy last.
        executor.init(extractors, new DefaultCacheBuilder(), Token.class);
        executor.startDocument(document, Token.class);
        Map<String, Map<String, Double>> features = new HashMap<>();
        executor.extractFeatures(document, focusTokens, focus -> {
            // The features of every extractor land in one map per token, and a later feature with
            // the same name overwrites an earlier one.
            Map<String, Double> tokenFeatures = features.computeIfAbsent(focus.getFocusElement().getText()
                    + focus.getFocusElement().getBegin(), key -> new HashMap<>());
            focus.getExtractorFeatures().values().forEach(list -> list.forEach(f -> tokenFeatures.put(f.getName(), f.getValue())));
        });
        executor.endDocument(document);
        executor.destroy();
        return features;
    }
}
