/*
 * Declares the text annotators of the generic classification hypermodel and the search space that
 * decides which of them run. Seven named-entity configurations are imported for their annotators,
 * and the filter on each import excludes their own ParameterSpace beans, so the space built here
 * governs selection. The configure method marks sentence splitting, tokenizing and entity-boundary
 * marking as required and the colour dictionary as optional. It adds several groups of
 * alternatives built with optionalOne. The remaining factory methods supply the four locally
 * defined annotators under the names the space refers to.
 */
package com.dorsadex.automl.hypermodel.classify;

import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AccountNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.AddressNerAnnotatorsConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.CompanyNerAnnotatorsConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.CurrencyNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.DateTimeNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.MarkerWordsNerAnnotatorConfiguration;
import com.dorsadex.nlp.uima.hypermodel.configuration.annotators.PersonNerAnnotatorsConfiguration;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.Component;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Filter;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Import;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.model.Content;
import com.dorsadex.vds.sdk.api.nlp.model.Sentence;
import com.dorsadex.vds.sdk.nlp.component.annotator.EntityBoundaryAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.tokenizer.SplitterTokenAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

/**
 * In this class are defined the annotator components and the annotators parameter space.
 */
@ModelConfiguration
@Import(configurations = {
        @Import.Configuration(value = AccountNerAnnotatorConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = AddressNerAnnotatorsConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = CompanyNerAnnotatorsConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = CurrencyNerAnnotatorConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = DateTimeNerAnnotatorConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = MarkerWordsNerAnnotatorConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
        @Import.Configuration(value = PersonNerAnnotatorsConfiguration.class,
                exclude = @Filter(type = ParameterSpace.class)),
})
public class GenericClassificationAnnotatorConfiguration {

    // These names are shared by the @Named factory methods below and by the required dimensions in
    // configure, so renaming a constant keeps both sides matched.
    public static final String TOKENIZER_ANNOTATOR = "tokenizer";
    public static final String SENTENCE_ANNOTATOR = "sentenceAnnotator";
    public static final String ENTITY_BOUNDARY_ANNOTATOR = "entityBoundaryAnnotator";

    // Used both as the bean name of colorNerAnnotator and as the optional dimension in configure.
    public static final String COLOR_NER_ANNOTATOR = "colorNerAnnotator";

    /**
     * Define annotators that must be run. Also we can define several possible annotators and leave to HPO
     * selection of right annotator
     */
    @Named("annotatorsParameterSpace")
    public ParameterSpace configure(DefaultComponentRegistry registry) {
        // Plain strings in a dimension refer to components by their @Named value, whether defined
        // in this class or in an imported configuration. registry.groupComponent bundles several
        // names into one choice, so the time and time-range annotators form a single option
        // alongside operationHoursNerAnnotator. The compiler does not check these strings, so a
        // misspelt name is not caught at build time.
        return new ParameterSpace.Builder()
                .add(Dimensions.required(SENTENCE_ANNOTATOR))
                .add(Dimensions.required(TOKENIZER_ANNOTATOR))
                .add(Dimensions.required(ENTITY_BOUNDARY_ANNOTATOR))
                .add(Dimensions.optional(COLOR_NER_ANNOTATOR))
                .add(Dimensions.optionalOne(
                        "bankAccount01NerAnnotator",
                        "bankRoutingNumberNerAnnotator",
                        "swiftCodeRegexNerAnnotator",
                        "ibanNerAnnotator",
                        "numberNerAnnotator"))
                .add(Dimensions.optionalOne(
                        registry.getComponent("operationHoursNerAnnotator"),
                        registry.groupComponent(
                                "timeNerAnnotator",
                                "timeRangeNerAnnotator")))
                .add(Dimensions.optionalOne(
                        "currencyNameNerAnnotator",
                        "currencyCodeNerAnnotator",
                        "priceWithoutCurrencyNerAnnotator",
                        "priceNerAnnotator",
                        "invoiceTotalAmountMarkerWordsNerAnnotator"))
                .add(Dimensions.optionalOne(
                        "companySuffixNerAnnotator",
                        "invoiceNumberMarkerWordsNerAnnotator"
                ))
                .add(Dimensions.optionalOne(
                        registry.getComponent("emailAddressNerAnnotator"),
                        registry.getComponent("phoneNerAnnotator"),
                        registry.groupComponent(
                                "personFirstNameNerAnnotator",
                                "personLastNameNerAnnotator")))
                .add(Dimensions.optionalOne(
                        "dateNerAnnotator2",
                        "yearNerAnnotator",
                        "monthNerAnnotator",
                        "invoiceDateMarkerWordsNerAnnotator"
                ))
                .add(Dimensions.optionalOne(
                        "canadaCityNerAnnotator",
                        "ukCityAnnotator"))
                .add(Dimensions.optionalOne(
                        "canadaStateAnnotator",
                        "usStateAnnotator",
                        "worldStateNerAnnotator"
                ))
                .add(Dimensions.optionalOne(
                        "floorNerAnnotator",
                        "roadNerAnnotator",
                        "streetNameRegexNerAnnotator"
                ))
                .add(Dimensions.optionalOne(
                        registry.getComponent("addressNerAnnotator"),
                        registry.getComponent("zipCodeNerAnnotator"),
                        registry.groupComponent(
                                "countryNerAnnotator",
                                "countryCodeNerAnnotator")))
                .build();
    }

    @Named(ENTITY_BOUNDARY_ANNOTATOR)
    public Annotator entityBoundaryAnnotator() {
        return new EntityBoundaryAnnotator();
    }

    @Named(SENTENCE_ANNOTATOR)
    public Annotator sentence() {
        // Splits Content into Sentence annotations at each run of one or more newline or
        // carriage-return characters. A blank line therefore counts as one separator rather than
        // two.
        return new SplitterTokenAnnotator(Sentence.class, Content.class, "[\\n\\r]+");
    }

    @Named(TOKENIZER_ANNOTATOR)
    public Annotator tokenizer() {
        // A separator is either a whole markup tag, matched lazily from < to the first >, or a
        // single comma, hyphen, whitespace, colon, hash, underscore, semicolon, quote, slash,
        // pipe, bracket, asterisk, parenthesis or bullet character. For example, "<b>Total:</b>
        // 12" splits at <b>, the colon, </b> and the space, leaving the tokens Total and 12.
        return new SplitterTokenAnnotator("((<[^>]*?>)|([,\\-\\s:#_;'\\/\\ǀ\"\\|\\[\\]\\*\\(\\)•■]))");
    }

    @Named(COLOR_NER_ANNOTATOR)
    public Annotator colorNerAnnotator(IeConfigurationContext context) {
        // Keywords are read from dictionary/colors.txt on the classpath and matched without regard
        // to case, with matches labelled "color".
        return new AhoCorasickDictionaryNerAnnotator(
                "color",
                (DictionaryProvider) new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/colors.txt"))
        ).setCaseSensitive(false);
    }
}
