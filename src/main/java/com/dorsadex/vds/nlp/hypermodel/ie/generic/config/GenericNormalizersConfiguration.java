/*
 * Decides, from the configured field's type, which groups of value normalizers form the tuning
 * parameter space, and builds each group on request. configureNormalizersParameterSpace adds one
 * optional dimension per group key, and every such key matches the @Named value of a group method
 * below. Groups that need lookup data load it through getModelResource, which places files by the
 * field's code. The price, number and date groups also honor an optional normalizationPattern
 * property of the field.
 */
package com.dorsadex.vds.nlp.hypermodel.ie.generic.config;

import com.google.common.collect.Lists;
import com.dorsadex.vds.nlp.model.configuration.DefaultComponentRegistry;
import com.dorsadex.vds.sdk.api.hpo.Dimensions;
import com.dorsadex.vds.sdk.api.hpo.ParameterSpace;
import com.dorsadex.vds.sdk.api.hypermodel.Resource;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldInfo;
import com.dorsadex.vds.sdk.api.nlp.configuration.FieldType;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.api.nlp.normalization.Normalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.AmountFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.CurrencyRemoveNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DateFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DecimalNumberFormatNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.DictionaryReplacementNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.IsoCurrencyNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.OcrErrorsDateNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.CapitalizeNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.LowerCaseNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.MapDocumentTextToValueNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.PunctuationRemoveNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.UpperCaseNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.UsStatesAbbreviationNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.WhitespaceNormalizer;
import com.dorsadex.vds.sdk.nlp.component.processing.normalization.text.WhitespaceRemoveNormalizer;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * The class creates parameter space of existing normalizers.
 * The amount of normalizers depends on a field type.
 */
@ModelConfiguration
public class GenericNormalizersConfiguration {
    public static final String ADDRESS_NORMALIZERS = "address_normalizers";
    public static final String CASE_NORMALIZERS = "case_normalizers";
    public static final String CURRENCY_NORMALIZERS = "currency_normalizers";
    public static final String DATE_NORMALIZERS = "date_normalizers";
    public static final String INVOICE_NUMBER_NORMALIZERS = "invoice_number_normalizers";
    public static final String NORMALIZERS_PARAMETER_SPACE = "normalizersParameterSpace";
    public static final String NUMBER_NORMALIZERS = "number_normalizers";
    public static final String OCR_CORRECTION_NORMALIZERS = "ocr_correction_normalizers";
    public static final String PRICE_NORMALIZERS = "price_normalizers";
    public static final String SELECT_OPTIONS_NORMALIZERS = "selector_normalizers";

    /**
     * Lookup files live under this root, one folder per field code; see getModelResource.
     */
    private static final String RESOURCES_LOOKUP_PATH = "/lookup/normalizers";
    private static final String LOCALE_FILE = "locale.json";
    private static final String OCR_DICTIONARY_FILE = "ocr-corrections.csv";
    private static final String CURRENCY_CORRECTIONS_FILE = "currency-corrections.csv";
    private static final String DATE_FORMAT_PRIORITY_FILE = "date-format-priority.txt";
    private static final String MAPPING_DICTIONARY_FILE = "text-to-value.csv";


    @Named(NORMALIZERS_PARAMETER_SPACE)
    public ParameterSpace configureNormalizersParameterSpace(DefaultComponentRegistry registry, IeConfigurationContext configurationContext) {
        ParameterSpace.Builder spaceBuilder = new ParameterSpace.Builder();
        // The field comes from the IeConfigurationContext, so one configuration yields different
        // spaces for different fields.
        FieldInfo field = configurationContext.getField();
        FieldType fieldType = field.getType();

        // Switching on a null field type throws NullPointerException. Grouped case labels fall
        // through to one shared body; for example, an IBAN field gets the invoice-number and
        // OCR-correction dimensions, just like IDENTIFIER.
        switch (fieldType) {
            case IDENTIFIER:
            case IBAN:
            case CUSIP:
                spaceBuilder.add(Dimensions.optional(INVOICE_NUMBER_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            case NUMBER:
                spaceBuilder.add(Dimensions.optional(PRICE_NORMALIZERS))
                        .add(Dimensions.optional(NUMBER_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            case UPC_CODE:
                spaceBuilder.add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            case FULL_ADDRESS:
            case ADDRESS_LINE:
            case CITY:
            case ZIP_POSTAL_CODE:
            case STATE_PROVINCE:
            case COUNTRY:
                spaceBuilder.add(Dimensions.optional(ADDRESS_NORMALIZERS))
                        .add(Dimensions.optional(CASE_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            case COMPANY_NAME:
            case TEXT:
            case PERSON_NAME:
                spaceBuilder.add(Dimensions.optional(SELECT_OPTIONS_NORMALIZERS))
                        .add(Dimensions.optional(CASE_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            case EMAIL:
                spaceBuilder.add(Dimensions.optional(CASE_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
                break;
            // DATE and CURRENCY get only their own group and, unlike the other branches, no
            // OCR-correction group.
            case DATE:
                spaceBuilder.add(Dimensions.optional(DATE_NORMALIZERS));
                break;
            case CURRENCY:
                spaceBuilder.add(Dimensions.optional(CURRENCY_NORMALIZERS));
                break;
            // Any FieldType constant not listed above gets the case and OCR-correction groups.
            default:
                spaceBuilder.add(Dimensions.optional(CASE_NORMALIZERS))
                        .add(Dimensions.optional(OCR_CORRECTION_NORMALIZERS));
        }
        // Every branch, including the default, adds at least one dimension, so the built space is
        // never empty of dimensions.
        return spaceBuilder.build();
    }

    @Named(INVOICE_NUMBER_NORMALIZERS)
    public List<Normalizer> invoiceNumberGroupNormalizers() {
        // Returns a new mutable list on each call, so changes made by one consumer do not reach
        // another.
        return Lists.<Normalizer>newArrayList(
                new UpperCaseNormalizer(),
                new LowerCaseNormalizer(),
                new PunctuationRemoveNormalizer(),
                new WhitespaceRemoveNormalizer(),
                new WhitespaceNormalizer()
        );
    }

    @Named(ADDRESS_NORMALIZERS)
    public List<Normalizer> addressGroupNormalizers() {
        // Lists.newArrayList infers Normalizer as the element type from the return type, so no
        // explicit type witness is needed here.
        return Lists.newArrayList(
                new UsStatesAbbreviationNormalizer()
        );
    }

    @Named(SELECT_OPTIONS_NORMALIZERS)
    public List<Normalizer> selectorGroupNormalizer(IeConfigurationContext configurationContext) {
        // The mapping dictionary is text-to-value.csv in the field's own lookup folder, so each
        // field code reads its own copy.
        return Lists.<Normalizer>newArrayList(
                new MapDocumentTextToValueNormalizer(getModelResource(configurationContext, MAPPING_DICTIONARY_FILE))
        );
    }

    @Named(CASE_NORMALIZERS)
    public List<Normalizer> caseNormalizers() {
        // Same as the invoice-number group but with capitalization added and without whitespace
        // removal.
        return Lists.<Normalizer>newArrayList(
                new UpperCaseNormalizer(),
                new LowerCaseNormalizer(),
                new CapitalizeNormalizer(),
                new PunctuationRemoveNormalizer(),
                new WhitespaceNormalizer()
        );
    }

    @Named(PRICE_NORMALIZERS)
    public List<Normalizer> priceNormalizers(IeConfigurationContext configurationContext) {
        // Currency removal comes first, ahead of the amount formatter appended below.
        List<Normalizer> normalizers = Lists.<Normalizer>newArrayList(
                new CurrencyRemoveNormalizer()
        );

        // The field supplies both the folder for locale.json and the optional pattern.
        FieldInfo field = configurationContext.getField();

        // Same locale.json that numberNormalizers loads for this field.
        Resource resource = getModelResource(configurationContext, LOCALE_FILE);
        // The property must hold a String, or reading it throws ClassCastException. A null, empty or
        // whitespace-only pattern counts as blank and selects the locale-only constructor.
        String formatPattern = field.getProperties().get("normalizationPattern");
        normalizers.add(StringUtils.isBlank(formatPattern) ? new AmountFormatNormalizer(resource)
                : new AmountFormatNormalizer(resource, formatPattern));
        return normalizers;
    }

    @Named(NUMBER_NORMALIZERS)
    public List<Normalizer> numberNormalizers(IeConfigurationContext configurationContext) {
        FieldInfo field = configurationContext.getField();

        Resource resource = getModelResource(configurationContext, LOCALE_FILE);
        // The same blank rule as in priceNormalizers chooses below between the locale-only and the
        // pattern-taking DecimalNumberFormatNormalizer constructor.
        String formatPattern = field.getProperties().get("normalizationPattern");

        // The result has exactly two entries: the decimal formatter first, then whitespace
        // removal.
        return Lists.newArrayList(
                StringUtils.isBlank(formatPattern) ? new DecimalNumberFormatNormalizer(resource)
                        : new DecimalNumberFormatNormalizer(resource, formatPattern),
                new WhitespaceRemoveNormalizer()
        );
    }

    @Named(OCR_CORRECTION_NORMALIZERS)
    public List<Normalizer> ocrCorrectionNormalizers(IeConfigurationContext configurationContext) {
        // Reads ocr-corrections.csv from the field's folder, so OCR fixes can differ per field
        // code.
        return Lists.<Normalizer>newArrayList(
                new DictionaryReplacementNormalizer(getModelResource(configurationContext, OCR_DICTIONARY_FILE))
        );
    }

    @Named(DATE_NORMALIZERS)
    public List<Normalizer> dateGroupNormalizers(IeConfigurationContext configurationContext) {
        // The OCR-error date normalizer is added first and the format normalizer is appended after
        // it, so the list order is OCR fix, then format.
        List<Normalizer> normalizers = Lists.<Normalizer>newArrayList(
                new OcrErrorsDateNormalizer()
        );

        FieldInfo field = configurationContext.getField();
        // Read the same way as in priceNormalizers, so the same String requirement applies.
        String formatPattern = field.getProperties().get("normalizationPattern");

        // The date format priority file is always attached. A pattern is added only when it is not
        // blank; otherwise the builder keeps its own default.
        DateFormatNormalizer.Builder normalizerBuilder = new DateFormatNormalizer.Builder()
                .formatResource(getModelResource(configurationContext, DATE_FORMAT_PRIORITY_FILE));

        if (StringUtils.isNotBlank(formatPattern)) {
            normalizerBuilder.formatPattern(formatPattern);
        }

        normalizers.add(normalizerBuilder.build());
        return normalizers;
    }

    @Named(CURRENCY_NORMALIZERS)
    public List<Normalizer> currencyNormalizers(IeConfigurationContext configurationContext) {
        // Combines ISO currency normalization with a per-field dictionary of currency corrections
        // from currency-corrections.csv.
        return Lists.<Normalizer>newArrayList(
                new IsoCurrencyNormalizer(),
                new DictionaryReplacementNormalizer(getModelResource(configurationContext, CURRENCY_CORRECTIONS_FILE))
        );
    }

    /**
     * Builds an absolute path by joining root, field code and file name with slashes. For example,
     * field code total_amount with locale.json gives /lookup/normalizers/total_amount/locale.json.
     * A null code is joined as the text null.
     */
    private Resource getModelResource(IeConfigurationContext configurationContext, String fileName) {
        FieldInfo field = configurationContext.getField();
        String path = String.join("/",
                RESOURCES_LOOKUP_PATH, field.getCode(), fileName
        );
        return configurationContext.getResource(path);
    }
}
