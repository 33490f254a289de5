/*
 * Declares named groups of feature extractors for a model configuration. Each @Named method builds
 * a new ArrayList, fills it with extractors from constructor or static factory calls, and returns
 * it, with no state shared between methods or calls. The String constants supply the names used in
 * those annotations. Several extractors belong to more than one group, such as IsNumberIncludedFE
 * in the account type, date type and price format groups, but each group makes its own calls to
 * obtain them.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.fe;

import com.dorsadex.nlp.uima.fe.ElementTypeRegexFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.FirstLineRectangleFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.IsSingleTokenCellFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.LineCountInCellFE;
import com.dorsadex.nlp.uima.fe.cell.cellFEs.NumericLineCountInCellFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreFirstNCharCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.AreFirstNCharNumbersAndCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.charFEs.CharSeparatorPatternFE;
import com.dorsadex.nlp.uima.fe.cell.lineFEs.IsFirstNumericLineInCellFE;
import com.dorsadex.nlp.uima.fe.cell.lineFEs.IsLargestNumericLineInCellFE;
import com.dorsadex.nlp.uima.fe.cell.lineFEs.IsLastNumericLineInCellFE;
import com.dorsadex.nlp.uima.fe.cell.lineFEs.LineNumberInCellFE;
import com.dorsadex.nlp.uima.fe.cell.lineFEs.LineSizeFE;
import com.dorsadex.nlp.uima.fe.cell.tableFEs.MaxCellSizeInTableFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellFirstTokenNoCaseFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellFirstTwoTokensNoCaseFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellLastTokenFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellLastTokenNoCaseFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellTokenX1x1NFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellTokenX1x2N3FE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellTokenX1xN3FE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellTokenXx2N3FE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.CellTokenXxNFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellContainsNerFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeAbbreviationOnlyFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeAddressFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeCapitalizationOnlyFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeColorFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeEmptyCellFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeFirstTokenCapitalizedFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeNumberOnlyFE;
import com.dorsadex.nlp.uima.fe.cell.typeFEs.CellTypeSpecialCharOnlyFE;
import com.dorsadex.nlp.uima.fe.sentence.IsAllTextCapitalizedInCoveringFE;
import com.dorsadex.nlp.uima.fe.token.CusipFE;
import com.dorsadex.nlp.uima.fe.token.ElementTextRegexFE;
import com.dorsadex.nlp.uima.fe.token.FirstAdjacentCapitalCharsFE;
import com.dorsadex.nlp.uima.fe.token.FirstCapitalCharPositionFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupFloatFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupIntegerFE;
import com.dorsadex.nlp.uima.fe.token.IsDigitGroupNumberFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCapitalizedTokenInCoveringFE;
import com.dorsadex.nlp.uima.fe.token.IsFirstCharacterUpperCaseFE;
import com.dorsadex.nlp.uima.fe.token.IsIntegerFE;
import com.dorsadex.nlp.uima.fe.token.IsLastCapitalizedTokenInCoveringFE;
import com.dorsadex.nlp.uima.fe.token.LowerCaseFE;
import com.dorsadex.nlp.uima.fe.token.SpecialCharFE;
import com.dorsadex.nlp.uima.fe.token.WordShapeFE;
import com.dorsadex.nlp.uima.util.FeatureExtractorPatterns;
import com.dorsadex.vds.nlp.fe.TrimmedCoveredTextFE;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.IsNumberIncludedFE;
import com.dorsadex.vds.nlp.uima.fe.token.AlphaLowerCaseFE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1x1NFE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1x2N3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternX1xN3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternXx2N3FE;
import com.dorsadex.vds.nlp.uima.fe.token.CharPatternXxNFE;
import com.dorsadex.vds.nlp.uima.fe.token.CharacterPatternFE;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.nlp.component.fe.LowerCaseWordshapeFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.AreFollowingTokensCapitalizedBeforeNerFE;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Configures feature extractors, arranged in functional groups.
 */
@ModelConfiguration
public class PatternBasedFeConfiguration {

    public static final String ACCOUNT_TYPE_FE = "accountTypeFE";
    public static final String CELL_PATTERN_FE = "cellPatternFE";
    public static final String CHAR_PATTERN_FE = "charPatternFE";
    public static final String LINE_FE = "lineFE";
    public static final String TYPE_FE = "typeFE";
    public static final String TOKEN_TEXT_FE = "tokenTextFE";
    public static final String UPPER_CASE_FE = "upperCaseFE";
    public static final String DATE_TYPE_FE = "dateTypeFE";
    public static final String PRICE_FORMAT_FE = "priceFormatFE";

    /**
     * Character-pattern group: seven fixed extractors followed by one CharSeparatorPatternFE per
     * entry of SpecialCharFE.getSpecialChars(). The list size is seven plus the number of special
     * characters, so ten special characters would give seventeen extractors.
     */
    @Named(CHAR_PATTERN_FE)
    public List<FeatureExtractor> charPatternFEGroup() {
        // A fresh list on every call, so a caller may add to or remove from the returned list
        // without affecting later calls or other groups.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CharacterPatternFE());
        fes.add(new CharPatternXxNFE());
        fes.add(new CharPatternX1x1NFE());
        fes.add(new CharPatternX1x2N3FE());
        fes.add(new CharPatternX1xN3FE());
        fes.add(new CharPatternXx2N3FE());
        fes.add(new WordShapeFE());
        // Passes each special character to the CharSeparatorPatternFE constructor and appends the
        // results in the stream's encounter order. An empty special-character collection adds
        // nothing. The raw Collection cast makes addAll skip generic type checks on the collected
        // list.
        fes.addAll((Collection)
                SpecialCharFE.getSpecialChars().stream()
                        .map(CharSeparatorPatternFE::new)
                        .collect(Collectors.toList())
        );
        return fes;
    }

    /**
     * Cell token group: eleven extractors, all built with no-argument constructors. It mixes a
     * table-wide measure (MaxCellSizeInTableFE) and a single-token test with first-token,
     * last-token and token-pattern views of the cell.
     */
    @Named(CELL_PATTERN_FE)
    public List<FeatureExtractor> cellPatternFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CellTokenXxNFE());
        fes.add(new IsSingleTokenCellFE());
        fes.add(new MaxCellSizeInTableFE());
        fes.add(new CellFirstTokenNoCaseFE());
        fes.add(new CellFirstTwoTokensNoCaseFE());
        fes.add(new CellLastTokenFE());
        fes.add(new CellLastTokenNoCaseFE());
        fes.add(new CellTokenX1x1NFE());
        fes.add(new CellTokenX1x2N3FE());
        fes.add(new CellTokenX1xN3FE());
        fes.add(new CellTokenXx2N3FE());
        return fes;
    }

    /**
     * Account type group: four extractors. The capital-and-number check comes from a static
     * factory on ElementTextRegexFE rather than a constructor, and the upper case group calls the
     * same factory again.
     */
    @Named(ACCOUNT_TYPE_FE)
    public List<FeatureExtractor> accountTypeFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(ElementTextRegexFE.isCapitalCharAndNumberOnlyFE());
        fes.add(new IsNumberIncludedFE());
        fes.add(new IsIntegerFE());
        fes.add(new SpecialCharFE());
        return fes;
    }

    /**
     * Type group: sixteen extractors. Five ElementTypeRegexFE entries each pair a label string
     * with a pattern constant from FeatureExtractorPatterns and Cell.class. Three
     * CellContainsNerFE entries differ only in their string argument.
     */
    @Named(TYPE_FE)
    public List<FeatureExtractor> typeFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new CellTypeAddressFE());
        fes.add(new CellTypeColorFE());
        fes.add(new CellContainsNerFE("phone"));
        fes.add(new CellTypeFirstTokenCapitalizedFE());
        // The price format group repeats this label and pattern verbatim, as it does the
        // percentage entry below. Changing one copy without the other makes the two groups extract
        // different features under the same label.
        fes.add(new ElementTypeRegexFE("CllTpPrc", FeatureExtractorPatterns.PRICE_PATTERN, Cell.class));
        fes.add(new ElementTypeRegexFE("CllTpTm", FeatureExtractorPatterns.TIME_PATTERN, Cell.class));
        fes.add(new CellContainsNerFE("year"));
        fes.add(new CellTypeAbbreviationOnlyFE());
        fes.add(new CellTypeCapitalizationOnlyFE());
        fes.add(new CellTypeEmptyCellFE());
        fes.add(new CellTypeNumberOnlyFE());
        fes.add(new ElementTypeRegexFE("CllTpStckK", FeatureExtractorPatterns.STOCK_KEY_PATTERN, Cell.class));
        fes.add(new ElementTypeRegexFE("PrcntCll", FeatureExtractorPatterns.PERCENTAGE_ONLY_PATTERN, Cell.class));
        fes.add(new CellContainsNerFE("car_make"));
        fes.add(new ElementTypeRegexFE("CllTpVnNmbr", FeatureExtractorPatterns.VIN_NUMBER_PATTERN, Cell.class));
        fes.add(new CellTypeSpecialCharOnlyFE());
        return fes;
    }

    /**
     * Upper case group: twenty extractors. Three extractor types appear twice, once with
     * Line.class and once with Cell.class as the covering type: all-text-capitalized, first
     * capitalized token and last capitalized token.
     */
    @Named(UPPER_CASE_FE)
    public List<FeatureExtractor> upperCaseFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new AreFirstNCharCapitalizedFE(1));
        fes.add(new IsAllTextCapitalizedInCoveringFE(Line.class));
        fes.add(new IsLastCapitalizedTokenInCoveringFE(Line.class));
        fes.add(new IsFirstCapitalizedTokenInCoveringFE(Line.class));
        // This extractor and CellTypeCapitalizationOnlyFE further down also appear in the type
        // group, so each is built twice when both groups are requested.
        fes.add(new CellTypeFirstTokenCapitalizedFE());
        fes.add(new AreFollowingTokensCapitalizedBeforeNerFE());
        fes.add(new IsAllTextCapitalizedInCoveringFE(Cell.class));
        // Three instances of the same extractor, with N set to 1, 2 and 3, giving one feature per
        // prefix length.
        fes.add(new AreFirstNCharNumbersAndCapitalizedFE(1));
        fes.add(new AreFirstNCharNumbersAndCapitalizedFE(2));
        fes.add(new AreFirstNCharNumbersAndCapitalizedFE(3));
        // One of four checks in this group obtained from ElementTextRegexFE static factories
        // rather than constructors. The capital-and-number factory among them is also called by
        // the account type group.
        fes.add(ElementTextRegexFE.isAllTextCapitalizedFE());
        fes.add(new CellTypeCapitalizationOnlyFE());
        fes.add(new IsFirstCapitalizedTokenInCoveringFE(Cell.class));
        fes.add(new IsLastCapitalizedTokenInCoveringFE(Cell.class));
        fes.add(ElementTextRegexFE.isCapitalCharAndNumberOnlyFE());
        fes.add(ElementTextRegexFE.isCapitalCharOrNumberOrHyphenOnlyFE());
        fes.add(ElementTextRegexFE.isCapitalCharOrNumberOrHyphenOrStarOnlyFE());
        fes.add(new FirstCapitalCharPositionFE());
        fes.add(new FirstAdjacentCapitalCharsFE());
        fes.add(new IsFirstCharacterUpperCaseFE());
        return fes;
    }

    /**
     * Token text group: five extractors, all with no-argument constructors. Two come from the vds
     * packages (AlphaLowerCaseFE and TrimmedCoveredTextFE) and one from the SDK component package
     * (LowerCaseWordshapeFE), alongside the uima token extractors.
     */
    @Named(TOKEN_TEXT_FE)
    public List<FeatureExtractor> tokenTextFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new LowerCaseWordshapeFE());
        fes.add(new CusipFE());
        fes.add(new AlphaLowerCaseFE());
        fes.add(new LowerCaseFE());
        fes.add(new TrimmedCoveredTextFE());
        return fes;
    }

    /**
     * Line group: eight extractors with no-argument constructors. None takes a configuration
     * argument, so every call produces an equivalent list.
     */
    @Named(LINE_FE)
    public List<FeatureExtractor> lineFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new LineNumberInCellFE());
        fes.add(new LineCountInCellFE());
        fes.add(new NumericLineCountInCellFE());
        fes.add(new LineSizeFE());
        fes.add(new IsFirstNumericLineInCellFE());
        fes.add(new IsLastNumericLineInCellFE());
        fes.add(new IsLargestNumericLineInCellFE());
        fes.add(new FirstLineRectangleFE());
        return fes;
    }

    /**
     * Date type group: three extractors, each also present in another group. IsNumberIncludedFE
     * and IsIntegerFE are also in the account type group, and CellContainsNerFE with "year" is
     * also in the type group.
     */
    @Named(DATE_TYPE_FE)
    public List<FeatureExtractor> dateTypeFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsNumberIncludedFE());
        fes.add(new IsIntegerFE());
        fes.add(new CellContainsNerFE("year"));
        return fes;
    }

    /**
     * Price format group: seven extractors. The two ElementTypeRegexFE entries reuse the exact
     * label and pattern arguments of the type group. CellTypeNumberOnlyFE also appears in the type
     * group, and IsNumberIncludedFE in the account type group, so this group overlaps both.
     */
    @Named(PRICE_FORMAT_FE)
    public List<FeatureExtractor> priceFormatFEGroup() {
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new ElementTypeRegexFE("CllTpPrc", FeatureExtractorPatterns.PRICE_PATTERN, Cell.class));
        fes.add(new IsDigitGroupFloatFE());
        fes.add(new IsDigitGroupNumberFE());
        fes.add(new IsDigitGroupIntegerFE());
        fes.add(new CellTypeNumberOnlyFE());
        fes.add(new ElementTypeRegexFE("PrcntCll", FeatureExtractorPatterns.PERCENTAGE_ONLY_PATTERN, Cell.class));
        fes.add(new IsNumberIncludedFE());
        return fes;
    }
}
