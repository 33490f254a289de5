/*
 * Builds the annotator setup for one generic extraction field, keyed on the field's type from the
 * configuration context. configure assembles the parameter space: a tokenizer choice and the
 * entity boundary annotator first, then the names of the annotators for that field type, then the
 * external keyword annotator, plus auto tagging for company names and full addresses. tokenizers
 * returns two splitters, one with a pattern fixed by the field type and one read from a per-field
 * file under the working folder. The public name constants tie the dimension names used in
 * configure to the @Named factory methods below.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AccountNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AddressNerAnnotatorsConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.CompanyNerAnnotatorsConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.CurrencyNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.DateTimeNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.ExternalKeywordNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.MarkerWordsNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.PersonNerAnnotatorsConfiguration;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.uima.annotator.AutoTaggingAnnotator;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.ConfigurationContext;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.EntityBoundaryAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The eight imported configurations keep their components but drop their own ParameterSpace, so
 * the space built by configure is the one this configuration contributes; configure names those
 * components by plain strings, so a misspelled name is not caught at compile time.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(value = AccountNerAnnotatorConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = AddressNerAnnotatorsConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = CompanyNerAnnotatorsConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = CurrencyNerAnnotatorConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = DateTimeNerAnnotatorConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = MarkerWordsNerAnnotatorConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = PersonNerAnnotatorsConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = ExternalKeywordNerAnnotatorConfiguration.class, exclude = @Filter(type = ParameterSpace.class)),
})
public class GenericIeAnnotatorConfiguration {
    // Used only when a generated tokenizer file exists but cannot be read.
    private static final Logger logger = LoggerFactory.getLogger(GenericIeAnnotatorConfiguration.class);

    // These public names are shared between the dimensions added in configure and the @Named
    // factory methods, so renaming one side alone breaks the link.
    public final static String ENTITY_BOUNDARY_ANNOTATOR = "entityBoundaryAnnotator";
    public final static String TOKENIZER_ANNOTATOR = "tokenizer";
    public final static String AUTO_TAGGING_ANNOTATOR = "autoTaggingAnnotator";
    private final static String ANNOTATOR_PARAMETER_SPACE = "annotatorParameterSpace";

    // The space is built in three stages: common dimensions, dimensions for the field type, then
    // dimensions for all types. Example: a FULL_ADDRESS field gets 2 common, 21 address and 2
    // trailing dimensions, 25 in all; a CITY field gets 24, since it has no auto tagging.
    @Named(ANNOTATOR_PARAMETER_SPACE)
    public ParameterSpace configure(DefaultComponentRegistry registry, IeConfigurationContext context) {

        ParameterSpace.Builder builder = new ParameterSpace.Builder();

        // The tokenizer is a choice among the entries the registry holds under the same name that
        // tokenizers() is published as.
        builder.add(Dimensions.selectOne(registry.componentToArray(TOKENIZER_ANNOTATOR)))
                .add(Dimensions.required(ENTITY_BOUNDARY_ANNOTATOR));

        // A null field type throws NullPointerException at the switch below, so the context must
        // always carry a typed field.
        FieldType fieldType = context.getField().getType();
        // There is no default branch: a type not listed here adds nothing at this stage and ends
        // up with only the tokenizer, the entity boundary and the external keyword dimensions.
        switch (fieldType) {
            case FULL_ADDRESS:
            case ADDRESS_LINE:
            case STATE_PROVINCE:
            case CITY:
            case COUNTRY:
                builder.add(Dimensions.required("countryNerAnnotator"))
                        .add(Dimensions.required("countryCodeNerAnnotator"))
                        .add(Dimensions.required("canadaStateAnnotator"))
                        .add(Dimensions.required("usStateAnnotator"))
                        .add(Dimensions.required("ukCountyAnnotator"))
                        .add(Dimensions.required("australiaStateNerAnnotator"))
                        .add(Dimensions.required("indiaStateNerAnnotator"))
                        .add(Dimensions.required("worldStateNerAnnotator"))
                        .add(Dimensions.required("ukCityAnnotator"))
                        .add(Dimensions.required("canadaCityNerAnnotator"))
                        .add(Dimensions.required("costaRicaCityNerAnnotator"))
                        .add(Dimensions.required("streetNameRegexNerAnnotator"))
                        .add(Dimensions.required("streetNameRegexNerAnnotator2"))
                        .add(Dimensions.required("roadNerAnnotator"))
                        .add(Dimensions.required("addressNerAnnotator"))
                        .add(Dimensions.required("zipCodeNerAnnotator"))
                        .add(Dimensions.required("numberNerAnnotator"))
                        .add(Dimensions.optional("floorNerAnnotator"))
                        .add(Dimensions.optional("ordinalNumberNerAnnotator"))
                        .add(Dimensions.optional("emailAddressNerAnnotator"))
                        .add(Dimensions.optional("phoneNerAnnotator"))
                ;
                // Each break matters: without it the next case's annotators would be added as
                // well, since cases fall through.
                break;
            case ZIP_POSTAL_CODE:
                builder.add(Dimensions.required("zipCodeNerAnnotator"))
                        .add(Dimensions.required("numberNerAnnotator"))
                        .add(Dimensions.required("addressNerAnnotator"))
                        .add(Dimensions.optional("phoneNerAnnotator"))
                        .add(Dimensions.optional("floorNerAnnotator"))
                        .add(Dimensions.optional("ordinalNumberNerAnnotator"))
                ;
                break;
            case COMPANY_NAME:
                builder.add(Dimensions.required("companySuffixNerAnnotator"))
                        .add(Dimensions.required("emailAddressNerAnnotator"))
                        .add(Dimensions.required("phoneNerAnnotator"))
                        .add(Dimensions.required("streetNameRegexNerAnnotator2"))
                        .add(Dimensions.required("roadNerAnnotator"))
                        .add(Dimensions.optional("floorNerAnnotator"))
                        .add(Dimensions.optional("ordinalNumberNerAnnotator"))
                ;
                break;
            case CURRENCY:
                builder.add(Dimensions.required("currencyNameNerAnnotator"))
                        .add(Dimensions.required("currencyCodeNerAnnotator"))
                        .add(Dimensions.required("currencySymbolNerAnnotator"))
                        .add(Dimensions.optional("priceWithoutCurrencyNerAnnotator"))
                        .add(Dimensions.optional("priceNerAnnotator"))
                        .add(Dimensions.optional("invoiceTotalAmountMarkerWordsNerAnnotator"))
                        .add(Dimensions.optional("invoiceTaxAmountMarkerWordsNerAnnotator"))
                ;
                break;
            case DATE:
                builder.add(Dimensions.required("yearNerAnnotator"))
                        .add(Dimensions.required("monthNerAnnotator"))
                        .add(Dimensions.required("invoiceDateMarkerWordsNerAnnotator"))
                        .add(Dimensions.required("dateNerAnnotator2"))
                        .add(Dimensions.required("dateNerAnnotator"))
                        .add(Dimensions.required("companySuffixNerAnnotator"))
                        .add(Dimensions.required("zipCodeNerAnnotator"))
                        .add(Dimensions.required("invoiceTotalAmountMarkerWordsNerAnnotator"))
                        .add(Dimensions.optional("invoiceNumberMarkerWordsNerAnnotator"))
                        .add(Dimensions.optional("phoneNerAnnotator"))
                        .add(Dimensions.optional("emailAddressNerAnnotator"))
                ;
                break;
            case EMAIL:
                builder.add(Dimensions.required("emailAddressNerAnnotator"))
                        .add(Dimensions.optional("phoneNerAnnotator"))
                ;
                break;
            // IBAN and CUSIP share one list; UPC_CODE below uses the same list without
            // entitySsiTaggingAnnotator.
            case IBAN:
            case CUSIP:
                builder.add(Dimensions.required("bankAccount01NerAnnotator"))
                        .add(Dimensions.required("bankAccount02NerAnnotator"))
                        .add(Dimensions.required("entitySsiTaggingAnnotator"))
                        .add(Dimensions.required("swiftCodeRegexNerAnnotator"))
                        .add(Dimensions.required("ibanNerAnnotator"))
                        .add(Dimensions.required("blzCodeNerAnnotator"))
                        .add(Dimensions.required("bsbCodeNerAnnotator"))
                        .add(Dimensions.required("bankRoutingNumberNerAnnotator"))
                        .add(Dimensions.required("bankSortCodeNerAnnotator"))
                ;
                break;
            case UPC_CODE:
                builder.add(Dimensions.required("bankAccount01NerAnnotator"))
                        .add(Dimensions.required("bankAccount02NerAnnotator"))
                        .add(Dimensions.required("swiftCodeRegexNerAnnotator"))
                        .add(Dimensions.required("ibanNerAnnotator"))
                        .add(Dimensions.required("blzCodeNerAnnotator"))
                        .add(Dimensions.required("bsbCodeNerAnnotator"))
                        .add(Dimensions.required("bankRoutingNumberNerAnnotator"))
                        .add(Dimensions.required("bankSortCodeNerAnnotator"))
                ;
                break;
            // Unlike the other bank-related types, SWIFT needs only the SWIFT regex annotator plus
            // one of the seven other bank annotators, not all of them.
            case SWIFT:
                builder.add(Dimensions.required("swiftCodeRegexNerAnnotator"))
                        .add(Dimensions.selectOne("bankAccount01NerAnnotator",
                                "bankAccount02NerAnnotator",
                                "ibanNerAnnotator",
                                "blzCodeNerAnnotator",
                                "bsbCodeNerAnnotator",
                                "bankRoutingNumberNerAnnotator",
                                "bankSortCodeNerAnnotator"))
                ;
                break;
            // IDENTIFIER takes the full IBAN/CUSIP list and adds the invoice number, year, month
            // and date annotators.
            case IDENTIFIER:
                builder.add(Dimensions.required("bankAccount01NerAnnotator"))
                        .add(Dimensions.required("bankAccount02NerAnnotator"))
                        .add(Dimensions.required("entitySsiTaggingAnnotator"))
                        .add(Dimensions.required("swiftCodeRegexNerAnnotator"))
                        .add(Dimensions.required("ibanNerAnnotator"))
                        .add(Dimensions.required("blzCodeNerAnnotator"))
                        .add(Dimensions.required("bsbCodeNerAnnotator"))
                        .add(Dimensions.required("bankRoutingNumberNerAnnotator"))
                        .add(Dimensions.required("bankSortCodeNerAnnotator"))
                        .add(Dimensions.required("invoiceNumberMarkerWordsNerAnnotator"))
                        .add(Dimensions.required("yearNerAnnotator"))
                        .add(Dimensions.required("monthNerAnnotator"))
                        .add(Dimensions.required("dateNerAnnotator2"))
                        .add(Dimensions.required("invoiceDateMarkerWordsNerAnnotator"))
                        .add(Dimensions.optional("phoneNerAnnotator"))
                        .add(Dimensions.optional("emailAddressNerAnnotator"))
                ;
                break;
            case PERSON_NAME:
                builder.add(Dimensions.required("personFirstNameNerAnnotator"))
                        .add(Dimensions.required("personLastNameNerAnnotator"))
                        .add(Dimensions.required("personTitleNerAnnotator"))
                        .add(Dimensions.required("emailAddressNerAnnotator"))
                        .add(Dimensions.required("phoneNerAnnotator"))
                        .add(Dimensions.optional("companySuffixNerAnnotator"))
                ;
                break;
            case NUMBER:
                builder.add(Dimensions.required("priceNerAnnotator"))
                        .add(Dimensions.required("priceWithoutCurrencyNerAnnotator"))
                        .add(Dimensions.required("invoiceTotalAmountMarkerWordsNerAnnotator"))
                        .add(Dimensions.required("invoiceTaxAmountMarkerWordsNerAnnotator"))
                        .add(Dimensions.required("currencyCodeNerAnnotator"))
                        .add(Dimensions.required("currencySymbolNerAnnotator"))
                        .add(Dimensions.required("companySuffixNerAnnotator"))
                        .add(Dimensions.required("invoiceNumberMarkerWordsNerAnnotator"))
                        .add(Dimensions.required("invoiceDateMarkerWordsNerAnnotator"))
                        .add(Dimensions.optional("currencyNameNerAnnotator"))
                ;
                break;
        }

        // Added for every field type, including those not listed in the switch.
        builder.add(Dimensions.required("externalKeywordNerAnnotator"));
        // FULL_ADDRESS therefore gets both the address annotators and auto tagging, while the
        // other address types get no auto tagging.
        if (FieldType.COMPANY_NAME.equals(fieldType) || FieldType.FULL_ADDRESS.equals(fieldType)) {
            builder.add(Dimensions.required(AUTO_TAGGING_ANNOTATOR));
        }

        return builder.build();
    }

    // Returns exactly two splitters in a fixed order: the field-type pattern first, then the
    // generated or default one.
    @Named(TOKENIZER_ANNOTATOR)
    public List<Annotator> tokenizers(IeConfigurationContext context) {
        List<Annotator> tokenizers = new ArrayList<>();
        String regex;
        // As in configure, a null field type throws NullPointerException at the switch.
        FieldType fieldType = context.getField().getType();
        switch (fieldType) {
            case FULL_ADDRESS:
            case ADDRESS_LINE:
            case STATE_PROVINCE:
            case CITY:
            case COUNTRY:
            case ZIP_POSTAL_CODE:
            case COMPANY_NAME:
                // Address and company fields split on a hyphen only when it touches whitespace, so
                // "Saint-Denis" stays one token while "A - B" splits; the em dash and typographic
                // quotes always split.
                regex = "((\\s,)|(,\\s)|(\\s-)|(-\\s)|(\\.\\s)|([\\$\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/•■“’—]))";
                break;
            case CURRENCY:
                // Currency fields do not split on "$" or on a comma followed by a space. This
                // pattern is the same as the default in getGeneratedTokenizers.
                regex = "((\\s,)|(\\s-)|(\\.\\s)|([\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*•■]))";
                break;
            case DATE:
            case EMAIL:
            case IBAN:
            case CUSIP:
            case UPC_CODE:
            case SWIFT:
            case IDENTIFIER:
            case NUMBER:
                // Here a lone hyphen and a slash both split, so "2020-01-05" gives "2020", "01"
                // and "05", and "12/05" gives "12" and "05"; "$", "€" and angle brackets also
                // split.
                regex = "((\\s,)|(,\\s)|(\\.\\s)|([\\$\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/<>\\-€•■]))";
                break;
            default:
                // Reached by any field type not listed above; it splits on a slash and on
                // typographic quotes but not on "$" or a lone hyphen.
                regex = "((\\s,)|(,\\s)|(\\.\\s)|([\\^\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*\\/•■“’]))";
                break;
        }
        tokenizers.add(new SplitterTokenAnnotator(regex));
        tokenizers.add(getGeneratedTokenizers(context));
        return tokenizers;
    }

    /**
     * Returns a tokenizer built from the field's generated regex file in the working folder,
     * or a default tokenizer when no such file exists or it cannot be read.
     */
    public Annotator getGeneratedTokenizers(ConfigurationContext context) {

        // Built up front so that every path that does not return a file-based tokenizer returns
        // this one.
        SplitterTokenAnnotator defaultTokenizer = new SplitterTokenAnnotator("((\\s,)|(\\s-)|(\\.\\s)|([\\s:#_;'\\ǀ\"\\|\\[\\]\\(\\)\\*•■]))");

        // Without a fieldId no file lookup is tried at all.
        String fieldId = context.getParameterAsString("fieldId");
        if (fieldId != null) {
            // Example: workingFolder "/data" and fieldId "f7" give "/data/work/tokenizers/f7.txt".
            Path tokenizersFile = Paths.get(context.getParameterAsString("workingFolder"), "work", "tokenizers", fieldId + ".txt");

            if (tokenizersFile.toFile().exists()) {
                try {
                    // The whole file content becomes the pattern, so a trailing newline in the
                    // file is part of the regex.
                    String tokenizer = new String(Files.readAllBytes(tokenizersFile), StandardCharsets.UTF_8);
                    return new SplitterTokenAnnotator(tokenizer);
                } catch (IOException e) {
                    // A read failure, including the file disappearing after the exists check, is
                    // logged and falls through to the default tokenizer.
                    logger.info("@Named({}): used default tokenizer because exception during read tokenizer files '{}'.", TOKENIZER_ANNOTATOR, tokenizersFile.getFileName(), e);
                }
            }
        }

        return defaultTokenizer;
    }

    // A new annotator is created on each call; nothing here caches it.
    @Named(ENTITY_BOUNDARY_ANNOTATOR)
    public Annotator entityBoundaryAnnotator() {
        return new EntityBoundaryAnnotator();
    }

    // Referenced by configure only for COMPANY_NAME and FULL_ADDRESS fields.
    @Named(AUTO_TAGGING_ANNOTATOR)
    public Annotator autoTaggingAnnotator() {
        return new AutoTaggingAnnotator();
    }
}
