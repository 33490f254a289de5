/*
 * Supplies gold-data analyzers for hyperparameter tuning. configureAnalyzersParameterSpace uses
 * the current field's type to pick which analyzer groups become optional dimensions, and each
 * other method builds the one-analyzer list registered under the same name. Dimension keys and
 * @Named bean names come from the same constants, so a dimension and its analyzer list stay paired
 * only while both use one constant. Three of the analyzers are the same OCR-corrections analyzer,
 * differing only in the classpath CSV dictionary they are given; the date, number-locale and
 * text-to-value analyzers take no arguments.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.google.common.collect.Lists;
import com.dorsadex.automl.search.text.analyzer.CurrencyGoldDataAnalyzer;
import com.dorsadex.automl.search.text.analyzer.DateFormatGoldDataAnalyzer;
import com.dorsadex.automl.search.text.analyzer.GoldDataAnalyzer;
import com.dorsadex.automl.search.text.analyzer.NumberLocaleGoldDataAnalyzer;
import com.dorsadex.automl.search.text.analyzer.OcrCorrectionsGoldDataAnalyzer;
import com.dorsadex.automl.search.text.analyzer.TextToValueGoldDataAnalyzer;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.nlp.uima.resource.ClassPathResource;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;

import java.util.List;

/**
 * Contains beans for gold specific analyzers and corresponding dimensions for gold analyzers hyper parameter to tune.
 */
@ModelConfiguration
public class GoldDataAnalyzersConfiguration {

    /**
     * Bean name of the parameter space itself; the group constants below serve as both dimension
     * keys and bean names.
     */
    private static final String ANALYZERS_PARAMETER_SPACE = "analyzersParameterSpace";

    private static final String NUMBER_LOCALE_ANALYZERS = "number_locale_analyzers";
    private static final String SELECT_OPTIONS_ANALYZERS = "select_options_analyzers";
    private static final String NUMBER_TO_LETTER_OCR_ANALYZERS = "number_to_letter_analyzers";
    private static final String LETTER_TO_NUMBER_OCR_ANALYZERS = "letter_to_number_analyzers";
    private static final String MIXED_OCR_ANALYZERS = "mixed_ocr_analyzers";
    private static final String DATE_ANALYZERS = "date_analyzers";
    private static final String CURRENCY_ANALYZERS = "currency_analyzers";

    /**
     * Classpath locations of the CSV dictionaries, wrapped with ClassPathResource.from and passed
     * to the OCR and currency analyzers.
     */
    private static final String NUMBER_TO_LETTER_DICTIONARY = "text/analyzers/number-to-letter.csv";
    private static final String LETTER_TO_NUMBER_DICTIONARY = "text/analyzers/letter-to-number.csv";
    private static final String MIXED_OCR_DICTIONARY = "text/analyzers/mixed-ocr.csv";
    private static final String CURRENCIES_DICTIONARY = "text/analyzers/currencies.csv";

    /**
     * Builds the space from the type of the field in the configuration context alone, and every
     * arm adds at least one optional dimension.
     */
    @Named(ANALYZERS_PARAMETER_SPACE)
    public ParameterSpace configureAnalyzersParameterSpace(final DefaultComponentRegistry registry,
                                                           final IeConfigurationContext configurationContext) {
        final ParameterSpace.Builder pb = new ParameterSpace.Builder();
        final FieldType fieldType = configurationContext.getField().getType();
        switch (fieldType) {
            // NUMBER fields get the number-locale, letter-to-number OCR and mixed OCR groups:
            // three dimensions, the most of any arm.
            case NUMBER:
                pb.add(Dimensions.optional(NUMBER_LOCALE_ANALYZERS))
                        .add(Dimensions.optional(LETTER_TO_NUMBER_OCR_ANALYZERS))
                        .add(Dimensions.optional(MIXED_OCR_ANALYZERS));
                break;
            // PERSON_NAME falls through to COMPANY_NAME, so both name types get the
            // number-to-letter OCR and select-options groups.
            case PERSON_NAME:
            case COMPANY_NAME:
                pb.add(Dimensions.optional(NUMBER_TO_LETTER_OCR_ANALYZERS))
                        .add(Dimensions.optional(SELECT_OPTIONS_ANALYZERS));
                break;
            case DATE:
                pb.add(Dimensions.optional(DATE_ANALYZERS));
                break;
            case CURRENCY:
                pb.add(Dimensions.optional(CURRENCY_ANALYZERS));
                break;
            case TEXT:
                pb.add(Dimensions.optional(SELECT_OPTIONS_ANALYZERS));
                break;
            // INFO_EXTRACTION, LINE_ITEM and any type not listed, such as FULL_ADDRESS, EMAIL or
            // IDENTIFIER, get only the mixed-OCR group; a type added to FieldType also lands here
            // unless it is given its own case.
            case INFO_EXTRACTION:
            case LINE_ITEM:
            default:
                pb.add(Dimensions.optional(MIXED_OCR_ANALYZERS));
        }
        return pb.build();
    }

    /**
     * Each analyzer bean returns a new mutable Guava ArrayList that holds a single analyzer and is
     * built fresh on every call.
     */
    @Named(NUMBER_LOCALE_ANALYZERS)
    public List<GoldDataAnalyzer> numberLocaleAnalyzers() {
        return Lists.newArrayList(
                new NumberLocaleGoldDataAnalyzer()
        );
    }

    /**
     * Same OCR-corrections analyzer as the letter-to-number and mixed beans; only the dictionary
     * resource differs.
     */
    @Named(NUMBER_TO_LETTER_OCR_ANALYZERS)
    public List<GoldDataAnalyzer> numberToLetterOcrAnalyzers() {
        return Lists.newArrayList(
                new OcrCorrectionsGoldDataAnalyzer(ClassPathResource.from(NUMBER_TO_LETTER_DICTIONARY))
        );
    }

    @Named(LETTER_TO_NUMBER_OCR_ANALYZERS)
    public List<GoldDataAnalyzer> letterToNumberOcrAnalyzers() {
        return Lists.newArrayList(
                new OcrCorrectionsGoldDataAnalyzer(ClassPathResource.from(LETTER_TO_NUMBER_DICTIONARY))
        );
    }

    @Named(MIXED_OCR_ANALYZERS)
    public List<GoldDataAnalyzer> mixedOcrAnalyzers() {
        return Lists.newArrayList(
                new OcrCorrectionsGoldDataAnalyzer(ClassPathResource.from(MIXED_OCR_DICTIONARY))
        );
    }

    @Named(DATE_ANALYZERS)
    public List<GoldDataAnalyzer> dateAnalyzers() {
        return Lists.newArrayList(
                new DateFormatGoldDataAnalyzer()
        );
    }

    /**
     * The currency analyzer takes the currencies dictionary, the fourth CSV resource used in this
     * class.
     */
    @Named(CURRENCY_ANALYZERS)
    public List<GoldDataAnalyzer> currencyAnalyzers() {
        return Lists.newArrayList(
                new CurrencyGoldDataAnalyzer(ClassPathResource.from(CURRENCIES_DICTIONARY))
        );
    }

    /**
     * The select_options key maps to a TextToValueGoldDataAnalyzer, which the TEXT arm and both
     * name-type arms pull in.
     */
    @Named(SELECT_OPTIONS_ANALYZERS)
    public List<GoldDataAnalyzer> selectOptionsAnalyzers() {
        return Lists.newArrayList(
                new TextToValueGoldDataAnalyzer()
        );
    }

}
