/*
 * Assembles named groups of feature extractors. Each group is built by one public method that
 * creates a fresh ArrayList, fills it with newly constructed extractors and returns it. The
 * methods take no arguments and read or write no fields, so they can be called in any order and
 * any number of times, and every call yields new extractor instances. Each method carries a @Named
 * annotation whose value is one of the string constants declared at the top of the class. Several
 * extractor types appear in more than one group, so a caller that combines groups can receive the
 * same kind of extractor twice.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.fe;

import com.dorsadex.nlp.uima.fe.NumberSpecialTokenLowerCaseFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.NumberOfRepeatedCellsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreFirstNCharNumbersFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreLastNCharCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreLastNCharNumbersAndCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreLastNCharNumbersFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.FollowingNnonEmptyCharsFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.PreviousNnonEmptyCharsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.AreAllCellsSameInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellColumnNumToFirstPortionFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellColumnNumToLastFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellColumnNumToLastPortionFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellEmptyCellsCountInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanDownCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanEveryUpCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanSumOfAllUpCellsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanSumOfUpTwoCellsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberBiggerThanUpCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberEqualsMinusOfDownTwoCellsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberEqualsSumOfAllUpCellsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberEqualsSumOfUpTwoCellsFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberEqualsUpCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberSmallerThanDownCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellNumberSmallerThanUpCellFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE;
import com.dorsadex.nlp.uima.fe.cell.columnFEs.NerCountPercentageInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellColNumLessThanLowerRowFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellColNumLessThanUpperRowFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellFirstRowSameColumnCoveredTokenFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellIsLastColumnEmptyFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellRowEmptyCellCountFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellRowNumToLastFE;
import com.dorsadex.nlp.uima.fe.cell.rowFEs.CellTotalColumnsInRowFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.CellTotalColumnsInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.RepeatedCellRatioInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellAnyElementRepeatedInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.ElementValueRepeatedInDocumentFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.ElementValueRepeatedInPageFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.ElementValueRepeatedInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.FocusElementRepeatedInSearchElementFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsFirstElementInFocusFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLargestPriceInColumnFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLargestPriceInDocumentFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLargestPriceInLineFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLargestPriceInRowFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLargestPriceInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.IsLastElementInFocusFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeNumberOnlyFE;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.NgramWindowContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.document.MaxTableColumnsInDocumentFE;
import com.dorsadex.nlp.uima.fe.token.FirstNCharsFE;
import com.dorsadex.nlp.uima.fe.token.IsDateInTopPercentOnPageFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupIntegerFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCharacterDigitFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCharacterLetterFE;
import com.dorsadex.nlp.uima.fe.token.IsIntegerFE;
import com.dorsadex.nlp.uima.fe.token.LastNCharsFE;
import com.dorsadex.nlp.uima.fe.token.NumberOfCharsFE;
import com.dorsadex.vds.nlp.uima.fe.CellColumnPositionFE;
import com.dorsadex.vds.nlp.uima.fe.CellRowPositionFE;
import com.dorsadex.vds.nlp.uima.fe.cell.row.CellIsLastRowFE;
import com.dorsadex.vds.nlp.uima.fe.cell.row.CellNotInHeaderFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.TopRightAbsolutePositionFE;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;
import com.dorsadex.vds.sdk.nlp.component.fe.PositionInCoveringFE;

import java.util.ArrayList;
import java.util.List;

@ModelConfiguration
public class PositionBasedFeConfiguration {

    public static final String COLUMN_ROW_NUMBER_FE = "columnRowNumberFE";
    public static final String FIRST_NCHAR_FE = "firstNcharFE";
    public static final String FOLLOW_CHARS_FE= "followCharsFE";
    public static final String ID_FIRST_NCHAR_FE = "idFirstNcharFE";
    public static final String LAST_NCHAR_FE = "lastNcharFE";
    public static final String NUMBER_GROUP_FE = "numberGroupFE";
    public static final String POSITION_FE = "positionFE";
    public static final String PREVIOUS_2_5_NGRAM_FE = "previous2To5NgramFE";
    public static final String PREVIOUS_6_10_NGRAM_FE = "previous6To10NgramFE";
    public static final String PRE_CHARS_FE = "preCharsFE";
    public static final String REPEATED_VALUE_FE = "repeatedValueFE";
    public static final String DATE_TOP_IN_PAGE_FE = "dateTopInPageFE";
    public static final String PRICE_EQUATION_FE = "priceEquationFE";
    public static final String LARGEST_PRICE_FE = "largestPriceFE";
    public static final String FIRST_CHAR_FE = "firstCharFe";
    public static final String CELL_FE = "cellFE";

    /**
     * Builds four parameterless extractors, then AreFirstNCharNumbersFE and AreLastNCharNumbersFE
     * each for N = 1 through 5, then NumberOfCharsFE, fifteen entries in all.
     */
    @Named(NUMBER_GROUP_FE)
    public List<FeatureExtractor> numberGroupFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        fes.add(new IsIntegerFE());
        fes.add(new IsDigitGroupIntegerFE());
        fes.add(new CellTypeNumberOnlyFE());
        fes.add(new NumberSpecialTokenLowerCaseFE());
        // Each length from 1 to 5 gets its own instance, written out here rather than looped; the
        // same 1-to-5 range is built with loops in the character groups further down.
        fes.add(new AreFirstNCharNumbersFE(1));
        fes.add(new AreFirstNCharNumbersFE(2));
        fes.add(new AreFirstNCharNumbersFE(3));
        fes.add(new AreFirstNCharNumbersFE(4));
        fes.add(new AreFirstNCharNumbersFE(5));
        fes.add(new AreLastNCharNumbersFE(1));
        fes.add(new AreLastNCharNumbersFE(2));
        fes.add(new AreLastNCharNumbersFE(3));
        fes.add(new AreLastNCharNumbersFE(4));
        fes.add(new AreLastNCharNumbersFE(5));
        fes.add(new NumberOfCharsFE());

        return fes;
    }

    /**
     * Sixteen extractors: eight PositionInCoveringFE instances, each given two model classes, then
     * first/last-in-focus checks for Line and Cell, then four parameterless cell and position
     * extractors.
     */
    @Named(POSITION_FE)
    public List<FeatureExtractor> positionFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        // The class pairs are passed in the order shown, for example Token with Line and Row with
        // Table; each pair is a separate extractor, so adding or dropping a pair changes the group
        // size by one.
        fes.add(new PositionInCoveringFE(Table.class, Content.class));
        fes.add(new PositionInCoveringFE(Token.class, NamedEntity.class));
        fes.add(new PositionInCoveringFE(Token.class, Line.class));
        fes.add(new PositionInCoveringFE(Line.class, Cell.class));
        fes.add(new PositionInCoveringFE(Cell.class, Row.class));
        fes.add(new PositionInCoveringFE(Token.class, LayoutBlock.class));
        fes.add(new PositionInCoveringFE(Row.class, Table.class));
        fes.add(new PositionInCoveringFE(Table.class, Page.class));
        // IsFirstElementInFocusFE and IsLastElementInFocusFE are each built twice, once with Line
        // and once with Cell as the argument.
        fes.add(new IsFirstElementInFocusFE(Line.class));
        fes.add(new IsLastElementInFocusFE(Line.class));
        fes.add(new IsFirstElementInFocusFE(Cell.class));
        fes.add(new IsLastElementInFocusFE(Cell.class));
        // CellIsLastRowFE and CellIsLastColumnEmptyFE are also added to the columnRowNumberFE
        // group, so a caller that merges both lists gets two instances of each.
        fes.add(new CellIsLastRowFE());
        fes.add(new TopRightAbsolutePositionFE());
        fes.add(new CellNotInHeaderFE());
        fes.add(new CellIsLastColumnEmptyFE());
        return fes;
    }

    /**
     * Five PreviousNnonEmptyCharsFE instances for N = 1 to 5 in ascending order;
     * followCharsFEGroup mirrors it with the same N values.
     */
    @Named(PRE_CHARS_FE)
    public List<FeatureExtractor> preCharsFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        fes.add(new PreviousNnonEmptyCharsFE(1));
        fes.add(new PreviousNnonEmptyCharsFE(2));
        fes.add(new PreviousNnonEmptyCharsFE(3));
        fes.add(new PreviousNnonEmptyCharsFE(4));
        fes.add(new PreviousNnonEmptyCharsFE(5));
        return fes;
    }

    /**
     * Counterpart of preCharsFEGroup, using FollowingNnonEmptyCharsFE for N = 1 to 5.
     */
    @Named(FOLLOW_CHARS_FE)
    public List<FeatureExtractor> followCharsFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        fes.add(new FollowingNnonEmptyCharsFE(1));
        fes.add(new FollowingNnonEmptyCharsFE(2));
        fes.add(new FollowingNnonEmptyCharsFE(3));
        fes.add(new FollowingNnonEmptyCharsFE(4));
        fes.add(new FollowingNnonEmptyCharsFE(5));
        return fes;
    }

    /**
     * Nineteen cell, row, column, table and document-level extractors, all built with no
     * arguments.
     */
    @Named(COLUMN_ROW_NUMBER_FE)
    public List<FeatureExtractor> columnRowNumberFEGroup() {
        List<FeatureExtractor> fes =new ArrayList<>();
        // CellRowPositionFE and CellColumnPositionFE come from the vds package rather than the
        // local fe package; CellColumnPositionFE on its own also forms the cellFE group.
        fes.add(new CellRowPositionFE());
        fes.add(new CellColumnPositionFE());
        fes.add(new NerCountPercentageInColumnFE());
        fes.add(new CellFirstRowSameColumnCoveredTokenFE());
        fes.add(new CellX1x1N1PatternDifferentThanOtherCellsInSameColumnFE());
        fes.add(new CellRowEmptyCellCountFE());
        fes.add(new CellColumnNumToLastFE());
        fes.add(new CellColumnNumToLastPortionFE());
        fes.add(new CellRowNumToLastFE());
        fes.add(new CellColNumLessThanLowerRowFE());
        fes.add(new CellEmptyCellsCountInColumnFE());
        fes.add(new CellIsLastColumnEmptyFE());
        fes.add(new CellTotalColumnsInRowFE());
        fes.add(new CellTotalColumnsInTableFE());
        fes.add(new AreAllCellsSameInColumnFE());
        fes.add(new CellColumnNumToFirstPortionFE());
        fes.add(new MaxTableColumnsInDocumentFE());
        // CellIsLastRowFE here and CellIsLastColumnEmptyFE above repeat entries that
        // positionFEGroup also builds.
        fes.add(new CellIsLastRowFE());
        fes.add(new CellColNumLessThanUpperRowFE());


        return fes;
    }

    /**
     * Combines the contents of firstNcharFEGroups and firstCharFEGroup in one list: FirstNCharsFE
     * for N = 1 to 5 followed by the two first-character extractors, seven in all. The smaller
     * groups build the same extractors separately, so changing the length range means updating
     * both places.
     */
    @Named(ID_FIRST_NCHAR_FE)
    public List<FeatureExtractor> idFirstNcharFEGroups(){
        List<FeatureExtractor> fes =new ArrayList<>();
        // Inclusive bounds: i runs 1, 2, 3, 4, 5, giving five instances.
        for (int i = 1; i<= 5; i++) {
            fes.add(new FirstNCharsFE(i));
        }
        fes.add(new IsFirstCharacterDigitFE());
        fes.add(new IsFirstCharacterLetterFE());
        return fes;
    }

    /**
     * Four n-gram context extractors over Cell with window sizes 2, 3, 4 and 5; window size 1
     * appears in neither n-gram group.
     */
    @Named(PREVIOUS_2_5_NGRAM_FE)
    public List<FeatureExtractor> previous5NgramFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        for (int i = 2; i<= 5; i++) {
            // The loop variable sets both windowSize and the count passed to Operations.previous,
            // so for i = 3 the window size and the previous-Token count are both 3. Each iteration
            // creates its own LowerCaseWordshapeFE and Context, so no builder or inner extractor
            // is shared between the results.
            fes.add(new NgramWindowContextFeatureExtractor.Builder()
                    .contextClass(Cell.class)
                    .featureExtractor(new LowerCaseWordshapeFE())
                    .windowSize(i)
                    .addContext(new Context.Builder()
                            .operation(Operations.previous(Token.class, i))
                            .build())
                    .build());
        }
        return fes;
    }

    /**
     * Same construction as previous5NgramFEGroup for i = 6 to 10, giving five extractors; together
     * the two groups cover sizes 2 through 10 with no overlap.
     */
    @Named(PREVIOUS_6_10_NGRAM_FE)
    public List<FeatureExtractor> previous10NgramFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        for (int i = 6; i<= 10; i++) {
            fes.add(new NgramWindowContextFeatureExtractor.Builder()
                    .contextClass(Cell.class)
                    .featureExtractor(new LowerCaseWordshapeFE())
                    .windowSize(i)
                    .addContext(new Context.Builder()
                            .operation(Operations.previous(Token.class, i))
                            .build())
                    .build());
        }
        return fes;
    }

    /**
     * Five FirstNCharsFE instances, N = 1 to 5; the same five also open idFirstNcharFEGroups.
     */
    @Named(FIRST_NCHAR_FE)
    public List<FeatureExtractor> firstNcharFEGroups(){
        List<FeatureExtractor> fes =new ArrayList<>();
        for (int i = 1; i<= 5; i++) {
            fes.add(new FirstNCharsFE(i));
        }
        return fes;
    }

    /**
     * Only the two first-character extractors, which idFirstNcharFEGroups also appends after its
     * prefix extractors.
     */
    @Named(FIRST_CHAR_FE)
    public List<FeatureExtractor> firstCharFEGroup(){
        List<FeatureExtractor> fes =new ArrayList<>();
        fes.add(new IsFirstCharacterDigitFE());
        fes.add(new IsFirstCharacterLetterFE());
        return fes;
    }
    /**
     * Fifteen extractors, three for each length N from 1 to 5.
     */
    @Named(LAST_NCHAR_FE)
    public List<FeatureExtractor> lastNcharFEGroups(){
        List<FeatureExtractor> fes =new ArrayList<>();
        // Entries are interleaved by length, not grouped by type: for N = 1 the list gets
        // LastNCharsFE(1), AreLastNCharCapitalizedFE(1) and
        // AreLastNCharNumbersAndCapitalizedFE(1), then the three for N = 2, and so on.
        for (int i = 1; i<= 5; i++) {
            fes.add(new LastNCharsFE(i));
            fes.add(new AreLastNCharCapitalizedFE(i));
            fes.add(new AreLastNCharNumbersAndCapitalizedFE(i));
        }
        return fes;
    }

    /**
     * Seven extractors; only FocusElementRepeatedInSearchElementFE takes an argument, the Row
     * class, and the rest are built with no arguments.
     */
    @Named(REPEATED_VALUE_FE)
    public List<FeatureExtractor> repeatedValueFEGroup() {
        List<FeatureExtractor> fes =new ArrayList<>();
        fes.add(new ElementValueRepeatedInPageFE());
        fes.add(new ElementValueRepeatedInDocumentFE());
        fes.add(new ElementValueRepeatedInTableFE());
        fes.add(new RepeatedCellRatioInTableFE());
        fes.add(new FocusElementRepeatedInSearchElementFE(Row.class));
        fes.add(new CellAnyElementRepeatedInColumnFE());
        fes.add(new NumberOfRepeatedCellsInTableFE());
        return fes;
    }

    /**
     * Five parameterless IsLargestPrice extractors, one for each scope in the class names: table,
     * column, line, row and document.
     */
    @Named(LARGEST_PRICE_FE)
    public List<FeatureExtractor> largestPriceFEGroup(){
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsLargestPriceInTableFE());
        fes.add(new IsLargestPriceInColumnFE());
        fes.add(new IsLargestPriceInLineFE());
        fes.add(new IsLargestPriceInRowFE());
        fes.add(new IsLargestPriceInDocumentFE());
        return fes;
    }

    /**
     * Eleven parameterless CellNumber extractors, added in this order: four Equals variants, five
     * BiggerThan variants and two SmallerThan variants.
     */
    @Named(PRICE_EQUATION_FE)
    public List<FeatureExtractor> priceEquationFEGroup(){
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CellNumberEqualsSumOfAllUpCellsFE());
        fes.add(new CellNumberEqualsSumOfUpTwoCellsFE());
        fes.add(new CellNumberEqualsUpCellFE());
        fes.add(new CellNumberEqualsMinusOfDownTwoCellsFE());
        fes.add(new CellNumberBiggerThanSumOfUpTwoCellsFE());
        fes.add(new CellNumberBiggerThanUpCellFE());
        fes.add(new CellNumberBiggerThanDownCellFE());
        fes.add(new CellNumberBiggerThanEveryUpCellFE());
        fes.add(new CellNumberBiggerThanSumOfAllUpCellsFE());
        fes.add(new CellNumberSmallerThanUpCellFE());
        fes.add(new CellNumberSmallerThanDownCellFE());
        return fes;
    }

    /**
     * Three instances of IsDateInTopPercentOnPageFE that differ only in their integer argument:
     * 10, 20 and 30.
     */
    @Named(DATE_TOP_IN_PAGE_FE)
    public List<FeatureExtractor> dateTopInPageFEGroup(){
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsDateInTopPercentOnPageFE(10));
        fes.add(new IsDateInTopPercentOnPageFE(20));
        fes.add(new IsDateInTopPercentOnPageFE(30));
        return fes;
    }

    /**
     * Single-entry group holding a new CellColumnPositionFE; columnRowNumberFEGroup builds its own
     * separate instance of the same class.
     */
    @Named(CELL_FE)
    public List<FeatureExtractor> cellFEGroup(){
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CellColumnPositionFE());
        return fes;
    }
}
