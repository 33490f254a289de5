/*
 * Declares named groups of NER feature extractors for a hypermodel. Each public method builds and
 * returns a list of FeatureExtractor instances, and its @Named annotation ties that list to one of
 * the string constants declared at the top. The class holds no state, and every method constructs
 * new extractor objects on each call, so no two groups or calls share an instance. Three groups
 * repeat one layout, pairing first, last and only-entity checks across the same six document
 * element classes, and differ only in the entity type string.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.fe;

import com.dorsadex.nlp.uima.fe.cell.tokenFEs.NerOnLeftOfTokenInRowFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.NerOnRightOfTokenInRowFE;
import com.dorsadex.nlp.uima.fe.cell.tokenFEs.TokenPositionInNerFE;
import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.context.operation.cell.CellOperations;
import com.dorsadex.nlp.uima.fe.ner.IsTheOnlyNerInFocusElementFE;
import com.dorsadex.nlp.uima.fe.ner.NerCoveredByElementFE;
import com.dorsadex.nlp.uima.fe.token.DistanceToNearestNerTypeFE;
import com.dorsadex.nlp.uima.fe.token.StringValueInNerTypeFE;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.LayoutBlock;
import com.dorsadex.vds.sdk.api.nlp.model.Line;
import com.dorsadex.vds.sdk.api.nlp.model.Page;
import com.dorsadex.vds.sdk.api.nlp.model.Row;
import com.dorsadex.vds.sdk.api.nlp.model.Table;
import com.dorsadex.vds.sdk.api.nlp.model.Token;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFirstNerInFocusElementFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFocusElementExactSameToNerFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsFocusElementWithNerFE;
import com.dorsadex.vds.sdk.nlp.component.fe.ner.IsLastNerInFocusElementFE;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The methods take no arguments and read no fields, so they can be called in any order and any
 * number of times.
 */
@ModelConfiguration
public class NerBasedFeConfiguration {
    
    public static final String EMAIL_NER_IN_COVERING_FE = "emailNerInCoveringFE";
    public static final String PRICE_NER_IN_COVERING_FE = "priceNerInCoveringFE";
    public static final String SWIFT_REGEX_NER_IN_COVERING_FE = "swiftRegexNerInCoveringFE";
    
    public static final String ADDRESS_FOCUS_NER_FE = "addressFocusNerFE";
    /**
     * The value is "addressFocusWithNerFE", which ends in FE although the constant name does not;
     * only the value is used as the key.
     */
    public static final String ADDRESS_FOCUS_WITH_NER = "addressFocusWithNerFE";
    public static final String ADDRESS_STRING_VALUE_IN_NER_FE = "addressStringValueInNerFE";

    public static final String FOCUS_WITH_NER_FE = "focusWithNerFE";
    public static final String COMPANY_FOCUS_WITH_NER_FE = "companyFocusWithNerFE";

    public static final String FIRST_NER_IN_FOCUS_FE = "firstNerInFocusFE";
    public static final String LAST_NER_IN_FOCUS_FE = "lastNerInFocusFE";

    public static final String DISTANCE_TO_NER_FE = "distanceToNerFE";
    public static final String FIRST_LAST_DATE_NER_FE = "firstLastDateNerFE";
    public static final String DATE_STRING_VALUE_IN_NER_FE = "dateStringValueInNerFE";
    

    public static final String TOKEN_NER_POSITION_FE = "tokenNerPositionFE";

    
    // Individual NER FE
    // extract value of EMAIL token
    // extract if EMAIL token is FIRST in the Cell/Row/Table/Content/LayoutBlock/Line
    // extract if EMAIL token is LAST in the Cell/Row/Table/Content/LayoutBlock/Line
    // extract if Cell/Row/Table/Content/LayoutBlock/Line consist only from EMAIL token
    @Named(EMAIL_NER_IN_COVERING_FE)
    public List<FeatureExtractor> emailNerInCoveringFEGroup() {
        // The list holds 19 extractors: one string-value extractor, then a first, last and
        // only-entity triple for each of six element classes, Cell, Row, Table, Content,
        // LayoutBlock and Line. Only the only-entity check receives the entity type "email". The
        // first and last checks get just the element class, so the type string is the one thing
        // that differs from the price and swift groups.
        List<FeatureExtractor> fes = new ArrayList<>();
        // StringValueInNerTypeFE is built with no arguments, so no entity type is passed to it in
        // this group.
        fes.add(new StringValueInNerTypeFE());
        fes.add(new IsFirstNerInFocusElementFE(Cell.class));
        fes.add(new IsLastNerInFocusElementFE(Cell.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", Cell.class));
        fes.add(new IsFirstNerInFocusElementFE(Row.class));
        fes.add(new IsLastNerInFocusElementFE(Row.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", Row.class));
        fes.add(new IsFirstNerInFocusElementFE(Table.class));
        fes.add(new IsLastNerInFocusElementFE(Table.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", Table.class));
        fes.add(new IsFirstNerInFocusElementFE(Content.class));
        fes.add(new IsLastNerInFocusElementFE(Content.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", Content.class));
        fes.add(new IsFirstNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsLastNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", LayoutBlock.class));
        fes.add(new IsFirstNerInFocusElementFE(Line.class));
        fes.add(new IsLastNerInFocusElementFE(Line.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("email", Line.class));
        return fes;
    }

    // Focused NER FE
    // extract if Cell/Line/Page/LayoutBlock/Table/Row contains NER
    // extract feature if Covering element is NER
    @Named(FOCUS_WITH_NER_FE)
    public List<FeatureExtractor> focusWithNerFEGroup() {
        // Seven extractors: six containment checks, each with the flag false, over Cell, Line,
        // Page, LayoutBlock, Table and Row. They are followed by one NerCoveredByElementFE, which
        // takes no element class.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFocusElementWithNerFE(Cell.class, false));
        fes.add(new IsFocusElementWithNerFE(Line.class, false));
        fes.add(new IsFocusElementWithNerFE(Page.class, false));
        fes.add(new IsFocusElementWithNerFE(LayoutBlock.class, false));
        fes.add(new IsFocusElementWithNerFE(Table.class, false));
        fes.add(new IsFocusElementWithNerFE(Row.class, false));
        fes.add(new NerCoveredByElementFE());
        return fes;
    }

    // Individual NER FE
    // extract value of PRICE token
    // extract if PRICE token is FIRST in the Cell/Row/Table/Content/LayoutBlock/Line
    // extract if PRICE token is LAST in the Cell/Row/Table/Content/LayoutBlock/Line
    // extract if Cell/Row/Table/Content/LayoutBlock/Line consist only from PRICE token
    @Named(PRICE_NER_IN_COVERING_FE)
    public List<FeatureExtractor> priceNerInCoveringFEGroup() {
        // This follows the email group line for line, with 19 entries, passing "price" as the type
        // string to each of the six only-entity checks.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new StringValueInNerTypeFE());
        fes.add(new IsFirstNerInFocusElementFE(Cell.class));
        fes.add(new IsLastNerInFocusElementFE(Cell.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", Cell.class));
        fes.add(new IsFirstNerInFocusElementFE(Row.class));
        fes.add(new IsLastNerInFocusElementFE(Row.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", Row.class));
        fes.add(new IsFirstNerInFocusElementFE(Table.class));
        fes.add(new IsLastNerInFocusElementFE(Table.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", Table.class));
        fes.add(new IsFirstNerInFocusElementFE(Content.class));
        fes.add(new IsLastNerInFocusElementFE(Content.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", Content.class));
        fes.add(new IsFirstNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsLastNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", LayoutBlock.class));
        fes.add(new IsFirstNerInFocusElementFE(Line.class));
        fes.add(new IsLastNerInFocusElementFE(Line.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("price", Line.class));
        return fes;
    }

    // Individual NER FE
    // Extract if Line/Token is ADDRESS entity
    @Named(ADDRESS_FOCUS_NER_FE)
    public List<FeatureExtractor> addressFocusNerFEGroup() {
        // Two exact-match checks on Line and then Token, both with the flag false. This group uses
        // IsFocusElementExactSameToNerFE, whereas the next group uses the containment check.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFocusElementExactSameToNerFE(Line.class, false));
        fes.add(new IsFocusElementExactSameToNerFE(Token.class, false));
        return fes;
    }

    // Individual NER FE
    // Extract if ADDRESS NERs are contained in the focused Line/Token
    @Named(ADDRESS_FOCUS_WITH_NER)
    public List<FeatureExtractor> addressFocusWithNerFEGroup() {
        // Uses the same two element classes, order and flag as the previous group, but builds the
        // containment check instead of the exact-match check.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFocusElementWithNerFE(Line.class, false));
        fes.add(new IsFocusElementWithNerFE(Token.class, false));
        return fes;
    }

    // Individual NER FE
    // Extract value of ADDRESS entity
    @Named(ADDRESS_STRING_VALUE_IN_NER_FE)
    public List<FeatureExtractor> addressStringValueInNerFEGroup() {
        // The contents match dateStringValueInNerFEGroup: a single argument-less
        // StringValueInNerTypeFE. The two groups differ only in the names they are registered
        // under.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new StringValueInNerTypeFE());
        return fes;
    }

    // Company check FE
    // Extract if focused inside Cell/Line/Table/LayoutBlock contains COMPANY nermodels
    // Also extracts Cell's under two cells down and if Cell contains COMPANY
    @Named(COMPANY_FOCUS_WITH_NER_FE)
    public List<FeatureExtractor> companyFocusWithNerFEGroup() {
        // Four containment checks apply directly to the focus element. They are followed by one
        // context extractor that wraps a further Cell containment check.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFocusElementWithNerFE(Line.class, false));
        fes.add(new IsFocusElementWithNerFE(Cell.class, false));
        fes.add(new IsFocusElementWithNerFE(Table.class, false));
        fes.add(new IsFocusElementWithNerFE(LayoutBlock.class, false));
        // The builder receives Cell as the context class and a new Cell containment check with the
        // flag false. It also receives one Context whose two operations are added in sequence:
        // covering(Cell.class) first, then neighborDownNonEmpty(2). Swapping the two operation
        // calls changes the order in which they are registered.
        fes.add(new ContextFeatureExtractor.Builder()
                .contextClass(Cell.class)
                .featureExtractor(new IsFocusElementWithNerFE(Cell.class, false))
                .addContext(new Context.Builder()
                        .operation(Operations.covering(Cell.class))
                        .operation(CellOperations.neighborDownNonEmpty(2))
                        .build())
                .build());
        return fes;
    }

    // Date NER FE
    // Extract if NER is the Last in the Page/Content/LayoutBlock/Table/Row/Cell/Line
    @Named(LAST_NER_IN_FOCUS_FE)
    public List<FeatureExtractor> lastNerInFocusFEGroup() {
        // Seven last-entity checks in the order Page, Content, LayoutBlock, Table, Row, Cell and
        // Line, each taking only the element class.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsLastNerInFocusElementFE(Page.class));
        fes.add(new IsLastNerInFocusElementFE(Content.class));
        fes.add(new IsLastNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsLastNerInFocusElementFE(Table.class));
        fes.add(new IsLastNerInFocusElementFE(Row.class));
        fes.add(new IsLastNerInFocusElementFE(Cell.class));
        fes.add(new IsLastNerInFocusElementFE(Line.class));
        return fes;
    }

    // Date NER FE
    // Extract if NER is the First in the Page/Content/LayoutBlock/Table/Row/Cell/Line
    @Named(FIRST_NER_IN_FOCUS_FE)
    public List<FeatureExtractor> firstNerInFocusFEGroup() {
        // Mirrors lastNerInFocusFEGroup with the same seven classes in the same order, using the
        // first-entity check instead.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFirstNerInFocusElementFE(Page.class));
        fes.add(new IsFirstNerInFocusElementFE(Content.class));
        fes.add(new IsFirstNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsFirstNerInFocusElementFE(Table.class));
        fes.add(new IsFirstNerInFocusElementFE(Row.class));
        fes.add(new IsFirstNerInFocusElementFE(Cell.class));
        fes.add(new IsFirstNerInFocusElementFE(Line.class));
        return fes;
    }

    // Individual FE
    @Named(DISTANCE_TO_NER_FE)
    public List<FeatureExtractor> distanceToNerFEGroup() {
        // Collections.singletonList returns an immutable one-element list. Unlike the ArrayList
        // results of the other groups, any attempt to add to or remove from this one throws
        // UnsupportedOperationException.
        return Collections.singletonList(
                new DistanceToNearestNerTypeFE()
        );
    }

    // Individual NER FE
    // Extract if Date is the First/Last on Page/Cell/LayoutBlock/Table/Content of document
    @Named(FIRST_LAST_DATE_NER_FE)
    public List<FeatureExtractor> firstLastDateNerFEGroup() {
        // Ten extractors, a first and a last check for each of five classes: Page, Cell,
        // LayoutBlock, Table and Content. Row and Line, which appear in the first-entity and
        // last-entity groups, are not included here.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new IsFirstNerInFocusElementFE(Page.class));
        fes.add(new IsLastNerInFocusElementFE(Page.class));
        fes.add(new IsFirstNerInFocusElementFE(Cell.class));
        fes.add(new IsLastNerInFocusElementFE(Cell.class));
        fes.add(new IsFirstNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsLastNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsFirstNerInFocusElementFE(Table.class));
        fes.add(new IsLastNerInFocusElementFE(Table.class));
        fes.add(new IsFirstNerInFocusElementFE(Content.class));
        fes.add(new IsLastNerInFocusElementFE(Content.class));
        return fes;
    }

    // Individual NER FE
    // Extract value of DATE entity
    @Named(DATE_STRING_VALUE_IN_NER_FE)
    public List<FeatureExtractor> dateStringValueInNerFEGroup() {
        // Returns a fresh mutable list on each call, holding the same single extractor as the
        // address string-value group.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new StringValueInNerTypeFE());
        return fes;
    }

    // Individual NER FE
    // Extract token position within the entity
    @Named(TOKEN_NER_POSITION_FE)
    public List<FeatureExtractor> tokenNerPositionFEGroup() {
        // Three extractors, none taking arguments: entity to the left of the token in the row,
        // entity to the right in the row, and the token's position within the entity.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new NerOnLeftOfTokenInRowFE());
        fes.add(new NerOnRightOfTokenInRowFE());
        fes.add(new TokenPositionInNerFE());
        return fes;
    }

    // Swift REGEX NER FE
    @Named(SWIFT_REGEX_NER_IN_COVERING_FE)
    public List<FeatureExtractor> swiftRegexNerInCoveringFEGroup() {
        // This follows the email and price groups with 19 entries in the same order, passing
        // "swiftCode" as the type string to each of the six only-entity checks.
        List<FeatureExtractor> fes = new ArrayList<>();
        fes.add(new StringValueInNerTypeFE());
        fes.add(new IsFirstNerInFocusElementFE(Cell.class));
        fes.add(new IsLastNerInFocusElementFE(Cell.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", Cell.class));
        fes.add(new IsFirstNerInFocusElementFE(Row.class));
        fes.add(new IsLastNerInFocusElementFE(Row.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", Row.class));
        fes.add(new IsFirstNerInFocusElementFE(Table.class));
        fes.add(new IsLastNerInFocusElementFE(Table.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", Table.class));
        fes.add(new IsFirstNerInFocusElementFE(Content.class));
        fes.add(new IsLastNerInFocusElementFE(Content.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", Content.class));
        fes.add(new IsFirstNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsLastNerInFocusElementFE(LayoutBlock.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", LayoutBlock.class));
        fes.add(new IsFirstNerInFocusElementFE(Line.class));
        fes.add(new IsLastNerInFocusElementFE(Line.class));
        fes.add(new IsTheOnlyNerInFocusElementFE("swiftCode", Line.class));
        return fes;
    }

}
