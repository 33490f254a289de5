/*
 * Builds a parameter space of feature-extractor choices that depends on the kind of field being
 * extracted, and supplies the list of extractors that is always present. configureHPO reads the
 * field type from the configuration context. It starts with one required dimension, adds a
 * type-specific set of optional dimensions through a switch, and ends with structureFe. fixedFEs
 * is registered under the same name as that required dimension, so the FIXED_EXTRACTORS constant
 * ties the dimension to the list of five extractors. The imported configurations are filtered so
 * that their ParameterSpace entries are left out.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.nlp.uima.fe.context.Context;
import com.dorsadex.nlp.uima.fe.context.ContextFeatureExtractor;
import com.dorsadex.nlp.uima.fe.context.operation.Operations;
import com.dorsadex.nlp.uima.fe.token.ElementPropertyFE;
import com.dorsadex.nlp.uima.fe.token.IsBeginOfNamedEntityFE;
import com.dorsadex.nlp.uima.fe.token.IsEndOfNamedEntityFE;
import com.dorsadex.nlp.uima.fe.token.IsMiddleOfNamedEntityFE;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.ContextBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.NerBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.PatternBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.PositionBasedFeConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.fe.StructureBasedFeConfiguration;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.model.configuration.DefaultConfigurationContext;
import com.dorsadex.vds.nlp.uima.fe.sentence.position.PositionInCoveringFE;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.fe.FeatureExtractor;
import com.dorsadex.vds.sdk.api.nlp.model.Cell;
import com.dorsadex.vds.sdk.api.nlp.model.NamedEntity;
import com.dorsadex.vds.sdk.api.nlp.model.Token;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each import excludes entries of type ParameterSpace through its Filter, so those configurations
 * add their other components but not their own parameter spaces next to the one this class names
 * below.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(value = ContextBasedFeConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = NerBasedFeConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = PatternBasedFeConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = PositionBasedFeConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = StructureBasedFeConfiguration.class, exclude = @Filter(type = ParameterSpace.class))
})
public class CandidateFeatureExtractorsConfiguration {
    public static final Logger logger = LoggerFactory.getLogger(CandidateFeatureExtractorsConfiguration.class);

    // Used both as the required dimension's name and as the @Named value of fixedFEs; changing it
    // in one place and not the other would break the link between the dimension and the list it
    // refers to.
    private static final String FIXED_EXTRACTORS = "fixedFEs";

    // Dimension names are plain strings, so a name that matches no registered component is not
    // caught by the compiler; only FIXED_EXTRACTORS is shared through a constant.
    @Named("featureExtractorsParameterSpace")
    public ParameterSpace configureHPO(DefaultComponentRegistry registry, IeConfigurationContext configurationContext) {
        // Dimensions go into the builder in call order: first the required one, then the
        // type-specific ones from the switch, then structureFe.
        ParameterSpace.Builder builder = new ParameterSpace.Builder();
        // The one required dimension, present for every field type, unlike all the optional ones
        // added later.
        builder.add(Dimensions.required(FIXED_EXTRACTORS));
        // getField() must return a field whose type is set; switching on a null enum value throws
        // NullPointerException before any optional dimension is added.
        final FieldType fieldType = configurationContext.getField().getType();
        // Each case adds only optional dimensions. For IDENTIFIER the space ends with 26
        // dimensions: the required one, 24 from this branch, and structureFe. Every branch, the
        // default included, adds columnRowNumberFE.
        switch (fieldType) {
            case IDENTIFIER:
                // Identifier fields are the only type that adds numberGroupFE. The other 23 names
                // match the CUSIP/IBAN branch.
                builder.add(Dimensions.optional("numberGroupFE"))
                        .add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("textLengthFE"))
                        .add(Dimensions.optional("previousBlockCellSameLineKeywordFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("accountTypeFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("tokenNerPositionFE"))
                        .add(Dimensions.optional("upperCaseContextFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"));
                // Every branch before default ends in break; a missing break would fall through
                // and add the next type's names as well.
                break;
            case DATE:
                // At 29 names this is the largest branch. It is the only one that adds the
                // date-specific names dateStringValueInNerFE, dateTopInPageFE, dateTokenCountFE,
                // firstLastDateNerFE and dateTypeFE.
                builder.add(Dimensions.optional("dateStringValueInNerFE"))
                        .add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("dateTopInPageFE"))
                        .add(Dimensions.optional("distanceToNerFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("previousBlockCellSameLineKeywordFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("lastNcharFE"))
                        .add(Dimensions.optional("dateTokenCountFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("firstLastDateNerFE"))
                        .add(Dimensions.optional("dateTypeFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("tokenNerPositionFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"))
                        .add(Dimensions.optional("firstNcharFE"));
                break;
            // CUSIP and IBAN share one case body, so a change here affects both types.
            case CUSIP:
            case IBAN:
                // The same 23 names as IDENTIFIER without numberGroupFE; edits meant for all three
                // types must be repeated in both branches.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("textLengthFE"))
                        .add(Dimensions.optional("previousBlockCellSameLineKeywordFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("accountTypeFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("tokenNerPositionFE"))
                        .add(Dimensions.optional("upperCaseContextFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"));
                break;
            case EMAIL:
                // A short list of 12 names. It starts with emailNerInCoveringFE, the only
                // e-mail-specific name, and has none of the cell or line context names used by
                // most other branches.
                builder.add(Dimensions.optional("emailNerInCoveringFE"))
                        .add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"));
                break;
            case COMPANY_NAME:
                // 21 names, including the n-gram names previous2To5NgramFE and
                // previous6To10NgramFE, and companyFocusWithNerFE, which appears in no other
                // branch.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("lastNerInFocusFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("previous6To10NgramFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("distanceToNerFE"))
                        .add(Dimensions.optional("companyFocusWithNerFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("firstNerInFocusFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("followCharsFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"));
                break;
            // Six address-related field types share this body, so they all get the same 20 names,
            // with addressFocusWithNerFE, addressFocusNerFE and addressStringValueInNerFE found
            // only here.
            case CITY:
            case COUNTRY:
            case ADDRESS_LINE:
            case FULL_ADDRESS:
            case STATE_PROVINCE:
            case ZIP_POSTAL_CODE:
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("lastNerInFocusFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("addressFocusWithNerFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("addressFocusNerFE"))
                        .add(Dimensions.optional("addressStringValueInNerFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("firstNerInFocusFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"));
                break;
            case SWIFT:
                // SWIFT is the only branch that adds tokenTextFE and swiftRegexNerInCoveringFE. It
                // is also the one branch without positionFE, which every other branch adds, the
                // default included.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("swiftRegexNerInCoveringFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("tokenTextFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("customKeywordListFE"));
                break;
            case CURRENCY:
                // These 19 names are the default branch's 18 minus firstCharFe, plus followCharsFE
                // and firstNcharFE. Like the default, this branch adds no cellNerFE, tokenNerFE or
                // lineNerFE.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("lastNcharFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("followCharsFE"))
                        .add(Dimensions.optional("tokenContextFE"))
                        .add(Dimensions.optional("firstNcharFE"));
                break;
            case NUMBER:
                // 16 names, with price-related entries (largestPriceFE, priceNerInCoveringFE,
                // priceEquationFE, priceFormatFE) and positiveCaseSensitiveKeywordsFE that no
                // other branch adds.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("largestPriceFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("priceNerInCoveringFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("priceEquationFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("priceFormatFE"))
                        .add(Dimensions.optional("positiveCaseSensitiveKeywordsFE"));
                break;
            case UPC_CODE:
                // 25 names: the CUSIP/IBAN set without textLengthFE, plus idFirstNcharFE,
                // lastNcharFE and typeFE; idFirstNcharFE appears only here.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("idFirstNcharFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("previousBlockCellSameLineKeywordFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("lastNcharFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("accountTypeFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("customKeywordListFE"))
                        .add(Dimensions.optional("tokenNerPositionFE"))
                        .add(Dimensions.optional("upperCaseContextFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenContextFE"));
                break;
            case PERSON_NAME:
                // 21 names; focusWithNerFE is added only here. The set mixes named-entity position
                // names (first, last and distance) with token, line and cell context names.
                builder.add(Dimensions.optional("focusWithNerFE"))
                        .add(Dimensions.optional("lastNerInFocusFE"))
                        .add(Dimensions.optional("firstNerInFocusFE"))
                        .add(Dimensions.optional("distanceToNerFE"))
                        .add(Dimensions.optional("tokenContextFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("previous6To10NgramFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("cellNerFE"))
                        .add(Dimensions.optional("lineNerFE"))
                        .add(Dimensions.optional("tokenNerFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("followCharsFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("customKeywordListFE"));
                break;
            // Covers every field type not listed above. As the last case it needs no break;
            // control continues to the structureFe line after the switch.
            default:
                // 18 names, ending with firstCharFe, which only this branch adds; no name ending
                // in NerFE is added here.
                builder.add(Dimensions.optional("columnRowNumberFE"))
                        .add(Dimensions.optional("cellContextFE"))
                        .add(Dimensions.optional("previous2To5NgramFE"))
                        .add(Dimensions.optional("preCharsFE"))
                        .add(Dimensions.optional("lineContextFE"))
                        .add(Dimensions.optional("specialCharFE"))
                        .add(Dimensions.optional("repeatedValueFE"))
                        .add(Dimensions.optional("lastNcharFE"))
                        .add(Dimensions.optional("upperCaseFE"))
                        .add(Dimensions.optional("charPatternFE"))
                        .add(Dimensions.optional("lineFE"))
                        .add(Dimensions.optional("cellFE"))
                        .add(Dimensions.optional("typeFE"))
                        .add(Dimensions.optional("previousBlockSameLineFE"))
                        .add(Dimensions.optional("positionFE"))
                        .add(Dimensions.optional("cellPatternFE"))
                        .add(Dimensions.optional("tokenContextFE"))
                        .add(Dimensions.optional("firstCharFe"));
        }
        // Added after the switch, so every field type gets this optional dimension, however the
        // switch branched.
        builder.add(Dimensions.optional("structureFe"));
        // The built space holds exactly the dimensions added above; for EMAIL that is 1 + 12 + 1 =
        // 14.
        return builder.build();
    }

    // The name matches the required dimension added in configureHPO, so this list is the component
    // behind that dimension.
    @Named(FIXED_EXTRACTORS)
    public List<FeatureExtractor> fixedFEs(DefaultConfigurationContext configurationContext) {
        // Each call builds a new list and new extractor instances, so callers do not share them
        // across calls.
        List<FeatureExtractor> fes = new ArrayList<>();
        // The first three extractors come as a begin, middle and end group over named entities and
        // are added in that order.
        fes.add(new IsBeginOfNamedEntityFE());
        fes.add(new IsMiddleOfNamedEntityFE());
        fes.add(new IsEndOfNamedEntityFE());
        // Cell.class is passed as the covering type for this position extractor.
        fes.add(new PositionInCoveringFE(Cell.class));
        // Reads the mentionType property through a context. The context applies Operations.next
        // over Token with arguments 0 and 5, then Operations.covering over NamedEntity, and its
        // context class is NamedEntity. The operations are added in that order.
        fes.add(
                new ContextFeatureExtractor.Builder().featureExtractor(new ElementPropertyFE("mentionType")).addContext(
                        new Context.Builder().operation(
                                Operations.next(Token.class, 0, 5)).operation(Operations.covering(NamedEntity.class)).build()).contextClass(
                        NamedEntity.class).build());

        // Always returns five extractors; no argument changes the contents.
        return fes;
    }
}
