/*
 * Defines the annotators a classification model can use and the search space that chooses among
 * them. Seven NER configurations are imported with their own ParameterSpace beans filtered out,
 * which leaves annotatorsParameterSpace as the only annotator space. configure lists the sentence
 * splitter, tokenizer and entity boundary annotator as required and the color dictionary annotator
 * as optional. It groups the imported annotators into optionalOne dimensions by entity family. The
 * factory methods below register the four local annotators under the names those dimensions use.
 */
package com.dorsadex.vds.nlp.hypermodel.classify;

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
 * Each exclude filter drops only the imported ParameterSpace, so the imported annotators stay
 * registered by name for configure to reference; removing a filter would also import that
 * configuration's own space.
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
})
public class GenericClassificationAnnotatorConfiguration {

    // These constants link the Dimensions entries in configure to the @Named factory methods;
    // renaming one side without the other leaves a dimension naming no registered annotator.
    public static final String TOKENIZER_ANNOTATOR = "tokenizer";
    public static final String SENTENCE_ANNOTATOR = "sentenceAnnotator";
    public static final String ENTITY_BOUNDARY_ANNOTATOR = "entityBoundaryAnnotator";
    public static final String COLOR_NER_ANNOTATOR = "colorNerAnnotator";

    // Plain strings must match annotator names registered here or in the imported configurations.
    // getComponent wraps a single registered annotator, and groupComponent combines several into
    // one choice. For example, one dimension offers operationHoursNerAnnotator as one option and
    // timeNerAnnotator with timeRangeNerAnnotator as another.
    @Named("annotatorsParameterSpace")
    public ParameterSpace configure(DefaultComponentRegistry componentRegistry) {
        return new ParameterSpace.Builder()
                .add(Dimensions.required(SENTENCE_ANNOTATOR))
                .add(Dimensions.required(TOKENIZER_ANNOTATOR))
                .add(Dimensions.required(ENTITY_BOUNDARY_ANNOTATOR))
                .add(Dimensions.optional(COLOR_NER_ANNOTATOR))
                .add(Dimensions.optionalOne(
                        "bankAccount01NerAnnotator", "bankRoutingNumberNerAnnotator", "swiftCodeRegexNerAnnotator",
                        "ibanNerAnnotator", "numberNerAnnotator"))
                .add(Dimensions.optionalOne(
                        componentRegistry.getComponent("operationHoursNerAnnotator"),
                        componentRegistry.groupComponent("timeNerAnnotator", "timeRangeNerAnnotator")))
                .add(Dimensions.optionalOne(
                        "currencyNameNerAnnotator", "currencyCodeNerAnnotator",
                        "priceNerAnnotator", "invoiceTotalAmountMarkerWordsNerAnnotator"))
                .add(Dimensions.optionalOne(
                        "companySuffixNerAnnotator", "invoiceNumberMarkerWordsNerAnnotator"))
                .add(Dimensions.optionalOne(
                        componentRegistry.getComponent("emailAddressNerAnnotator"),
                        componentRegistry.getComponent("phoneNerAnnotator"),
                        componentRegistry.groupComponent("personFirstNameNerAnnotator", "personLastNameNerAnnotator")))
                .add(Dimensions.optionalOne(
                        "dateNerAnnotator2", "yearNerAnnotator", "monthNerAnnotator",
                        "invoiceDateMarkerWordsNerAnnotator"))
                .add(Dimensions.optionalOne(
                        "canadaCityNerAnnotator", "ukCityAnnotator"))
                .add(Dimensions.optionalOne(
                        "canadaStateAnnotator", "usStateAnnotator", "worldStateNerAnnotator"))
                .add(Dimensions.optionalOne(
                        "floorNerAnnotator", "roadNerAnnotator", "streetNameRegexNerAnnotator"))
                .add(Dimensions.optionalOne(
                        componentRegistry.getComponent("addressNerAnnotator"),
                        componentRegistry.getComponent("zipCodeNerAnnotator"),
                        componentRegistry.groupComponent("countryNerAnnotator", "countryCodeNerAnnotator")))
                .build();
    }


    @Named(ENTITY_BOUNDARY_ANNOTATOR)
    public Annotator entityBoundaryAnnotator() {
        return new EntityBoundaryAnnotator();
    }

    @Named(SENTENCE_ANNOTATOR)
    public Annotator sentence() {
        // Splits Content into Sentence annotations at each run of one or more line-feed or
        // carriage-return characters, so a blank line and a single line break end a sentence
        // alike, and periods never split.
        return new SplitterTokenAnnotator(
                Sentence.class,
                Content.class,
                "[\\n\\r]+"
        );
    }

    @Named(TOKENIZER_ANNOTATOR)
    public Annotator tokenizer() {
        // Splits on any one of comma, hyphen, whitespace, colon, hash, underscore, semicolon,
        // apostrophe, slash, ǀ, double quote, pipe, square brackets, asterisk, parentheses, bullet
        // or black square, or on a whole markup tag matched lazily up to its first >. In
        // 'ACME-Corp (UK)' the text between delimiters is ACME, Corp and UK; periods are not
        // delimiters, so 3.50 stays whole.
        return new SplitterTokenAnnotator("(([,\\-\\s:#_;'\\/\\ǀ\"\\|\\[\\]\\*\\(\\)•■])|(<[^>]*?>))");
    }

    @Named(COLOR_NER_ANNOTATOR)
    public Annotator colorNerAnnotator(IeConfigurationContext context) {
        // Looks up every entry of the classpath dictionary colors.txt in one Aho-Corasick pass and
        // tags hits as color; because matching is case-insensitive, an entry red also matches Red
        // and RED.
        return new AhoCorasickDictionaryNerAnnotator(
                "color",
                (DictionaryProvider) new CsvDictionaryKeywordProvider(context.getResource("classpath:dictionary/colors.txt"))
        ).setCaseSensitive(false);
    }

}
