/*
 * Parses a small HTML table into a document, tokenizes it on whitespace, marks the currency tokens
 * as named entities and runs thirteen cell feature extractors over its twelve cells through the
 * time-limited executor. The executor goes through its whole lifecycle in order, and each cell's
 * features are reduced to their names, which carry the value after "=". Cells are sorted by begin
 * offset, so the result list lines up row by row with the table. Each assertion picks a cell by
 * that index and checks whether one feature name is present or absent.
 */
package com.dorsadex.nlp.uima.fe.cell;

import com.dorsadex.document.AutoMLDocument;
import com.dorsadex.nlp.automl.docparser.AutoMLDocumentParsers;
import com.dorsadex.nlp.automl.docparser.DocumentParserConfigurationData;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.IsSingleTokenCellFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.NumberOfRepeatedCellsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.PercentageOfTokensInCellNotInNerFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreFirstNCharCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellColumnNumToLastFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellEmptyCellsCountInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanDownCellFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellIsLastColumnEmptyFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellRowEmptyCellCountFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.CellTotalColumnsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.RepeatedCellRatioInTableFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellContainsNerFE;
import com.dorsadex.nlp.uima.feature.executor.AutoMLFocusFeatures;
import com.dorsadex.nlp.uima.feature.executor.AutoMLSeparateTimeLimitFeatureExtractionExecutor;
import com.dorsadex.vds.nlp.component.DocumentDefinition;
import com.dorsadex.vds.nlp.uima.fe.CellPositionInTableFE;
import com.dorsadex.vds.nlp.uima.model.DocumentMode;
import com.dorsadex.vds.nlp.uima.model.cache.DefaultCacheBuilder;
import com.dorsadex.vds.sdk.api.nlp.fe.Feature;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CellFeatureExtractorsTest {

    // 4 rows x 3 columns; the last cell of the third row is blank, "Apple" repeats
    private static final String TABLE_DOCUMENT =
            "<page><table>"
                    + "<tr><td><line>Item</line></td><td><line>QTY</line></td><td><line>Price</line></td></tr>"
                    + "<tr><td><line>Apple</line></td><td><line>120</line></td><td><line>3 EUR</line></td></tr>"
                    + "<tr><td><line>Pear</line></td><td><line>80</line></td><td> </td></tr>"
                    + "<tr><td><line>Apple</line></td><td><line>200</line></td><td><line>5 EUR</line></td></tr>"
                    + "</table></page>";

    @Test
    public void extractsTableCellFeaturesOfCells() {
        // An empty gold field set is passed because the test needs only the parsed table; the cast
        // assumes the IE parser returns an AutoMLDocument.
        AutoMLDocument document = (AutoMLDocument) AutoMLDocumentParsers.getIeDocumentParser().process(
                new DocumentDefinition.Builder().documentContent(TABLE_DOCUMENT).documentId("table.html").build(),
                new DocumentParserConfigurationData.Builder().goldFields(Collections.emptySet()).build());
        // Splitting on runs of whitespace makes "3 EUR" two tokens and gives the blank cell of the
        // third row no token at all, which the single-token, NER-percentage and empty-cell
        // expectations depend on.
        new SplitterTokenAnnotator("\\s+").process(document);
        // The document is switched out of read-only mode before the entity annotations below are
        // added to it.
        document.setMode(new DocumentMode().readOnly(false));
        // the currencies are entities
        document.findAll(Token.class).stream().filter(token -> token.getText().equals("EUR")).forEach(token ->
                document.add(NamedEntity.descriptor().setType("currency").setBegin(token.getBegin()).setEnd(token.getEnd())));
        // Sorting by begin offset fixes the cell order the lookups further down rely on: index =
        // row * 3 + column, so 4 is "120" (row 1, column 1) and 8 is the blank cell (row 2, column
        // 2).
        List<Cell> cells = document.findAll(Cell.class).stream()
                .sorted(Comparator.comparingInt(Cell::getBegin)).collect(Collectors.toList());
        assertEquals(12, cells.size());

        // Only two of the thirteen extractors take arguments: AreFirstNCharCapitalizedFE gets 2,
        // which reappears in its feature name AFNChC_2, and CellContainsNerFE gets the "currency"
        // type added above.
        List<FeatureExtractor> extractors = Arrays.asList(
                new CellNumberBiggerThanDownCellFE(), new NumberOfRepeatedCellsInTableFE(), new IsSingleTokenCellFE(),
                new PercentageOfTokensInCellNotInNerFE(), new AreFirstNCharCapitalizedFE(2), new CellColumnNumToLastFE(),
                new CellEmptyCellsCountInColumnFE(), new CellIsLastColumnEmptyFE(), new CellRowEmptyCellCountFE(),
                new CellTotalColumnsInTableFE(), new RepeatedCellRatioInTableFE(),
                new CellContainsNerFE("currency"), new CellPositionInTableFE());

        AutoMLSeparateTimeLimitFeatureExtractionExecutor executor = new AutoMLSeparateTimeLimitFeatureExtractionExecutor(30, TimeUnit.SECONDS);
        DefaultCacheBuilder cacheBuilder = new DefaultCacheBuilder();
        // initializeCache comes after init, which hands the builder to the executor together with
        // the extractors and the Cell focus class, and before startDocument, so the document holds
        // the builder's indexes when extraction starts.
        executor.init(extractors, cacheBuilder, Cell.class);
        document.initializeCache(cacheBuilder.getIndexes());
        executor.startDocument(document, Cell.class);
        List<AutoMLFocusFeatures> results = new ArrayList<>();
        // One AutoMLFocusFeatures per cell arrives through the callback, and the lookups below
        // assume they come in the order of the cells list.
        executor.extractFeatures(document, cells, results::add);
        executor.endDocument(document);
        executor.destroy();

        // Only names are kept, because every value the assertions need is already part of a name
        // such as "NBTD=1", so a set of names per cell is enough.
        List<Set<String>> byCell = results.stream()
                .map(focus -> focus.getAllFeatures().stream().map(Feature::getName).collect(Collectors.toSet()))
                .collect(Collectors.toList());
        Set<String> item = byCell.get(0);
        Set<String> qty = byCell.get(1);
        Set<String> apple = byCell.get(3);
        Set<String> n120 = byCell.get(4);
        Set<String> eur3 = byCell.get(5);
        Set<String> n80 = byCell.get(7);
        Set<String> blank = byCell.get(8);

        // 120 is bigger than the 80 below it, 80 is not bigger than 200
        assertTrue(n120.contains("NBTD=1"));
        assertFalse(n80.contains("NBTD=1"));
        // Apple occurs twice in the table, 1 of the 11 non-blank cells repeats
        assertTrue(apple.contains("NumberOfRepeatedCellsInTable=2"));
        assertTrue(apple.contains("IsSingleTokenCell=1"));
        assertFalse(eur3.contains("IsSingleTokenCell=1"));
        // The expected 9 agrees with 1 repeating cell out of 11 non-blank ones taken as a
        // truncated percentage: 100 / 11 = 9.09.
        assertTrue(apple.contains("RNECRIT=9"));
        // "3" is outside the entity, "EUR" inside
        assertTrue(eur3.contains("PercentageOfTokensInCellNotInNer=50"));
        assertTrue(eur3.contains("CllCntnsNr_currency"));
        assertFalse(apple.contains("CllCntnsNr_currency"));
        // "QTY" has both of its first two characters in capitals, while "Item" has only its first.
        assertTrue(qty.contains("AFNChC_2=1"));
        assertFalse(item.contains("AFNChC_2=1"));
        // "Item" sits in column 0 of 3, so two columns lie to its right.
        assertTrue(item.contains("CCNTLt=2"));
        assertTrue(item.contains("TotalColumnsInTable=3"));
        // the blank cell is the only empty one of the third column and of the third row
        assertTrue(blank.contains("EmptyCellCountGreaterEquals_1=1"));
        assertFalse(blank.contains("EmptyCellCountGreaterEquals_2=1"));
        // The last cell of the third row is the blank one, while the second row ends in "3 EUR",
        // so the feature is set for "80" and not for "120".
        assertTrue(n80.contains("EmptyLastColumnInRow=1"));
        assertFalse(n120.contains("EmptyLastColumnInRow=1"));
        assertTrue(n80.contains("CellRowEmptyCellCount=1"));
        assertTrue(n120.contains("CellRowEmptyCellCount=0"));
        // "120" is in the second column, so its zero-based column_index is 1.
        assertTrue(n120.contains("column_index=1"));
        assertTrue(n120.contains("next_token_ws=9"));
        assertTrue(n120.contains("column_count=3"));
    }
}
