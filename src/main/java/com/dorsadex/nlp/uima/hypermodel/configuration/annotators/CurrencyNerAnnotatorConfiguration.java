/*
 * Defines five named annotator factories for currency and price mentions. Currency codes and names
 * are found by Aho-Corasick dictionary matching over CSV files loaded from the classpath through
 * the supplied context. Symbols are found by a one-character RE2J class. Prices are found by a
 * regex that getPriceRegex assembles around a currency pattern, which one factory supplies and the
 * other leaves out.
 */
package com.dorsadex.nlp.uima.hypermodel.configuration.annotators;

import com.dorsadex.vds.sdk.api.hypermodel.annotation.ModelConfiguration;
import com.dorsadex.vds.sdk.api.hypermodel.annotation.Named;
import com.dorsadex.vds.sdk.api.nlp.annotator.Annotator;
import com.dorsadex.vds.sdk.api.nlp.configuration.IeConfigurationContext;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.AhoCorasickDictionaryNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.annotator.ner.BaseRegexNerAnnotator;
import com.dorsadex.vds.sdk.nlp.component.dictionary.CsvDictionaryKeywordProvider;
import com.dorsadex.vds.sdk.nlp.component.dictionary.DictionaryProvider;

import org.apache.commons.lang3.StringUtils;

@ModelConfiguration
public class CurrencyNerAnnotatorConfiguration
{
    public static final String CURRENCY_CODE_NER_ANNOTATOR = "currencyCodeNerAnnotator";
    public static final String CURRENCY_SYMBOL_NER_ANNOTATOR = "currencySymbolNerAnnotator";
    public static final String CURRENCY_NAME_NER_ANNOTATOR = "currencyNameNerAnnotator";

    public static final String PRICE_NER_ANNOTATOR = "priceNerAnnotator";
    public static final String PRICE_WITHOUT_CURRENCY_NER_ANNOTATOR = "priceWithoutCurrencyNerAnnotator";

    @Named(CURRENCY_CODE_NER_ANNOTATOR)
    public Annotator currencyCodeNerAnnotator( IeConfigurationContext context  )
    {
        return new AhoCorasickDictionaryNerAnnotator( "currencyCode", (DictionaryProvider) new CsvDictionaryKeywordProvider(
                context.getResource( "classpath:dictionary/currency/currencyCode.csv" ) ) );
    }

    @Named(CURRENCY_NAME_NER_ANNOTATOR)
    public Annotator currencyNameNerAnnotator( IeConfigurationContext context )
    {
        // Columns 0 and 1 of currencyName.csv are collected, and matching ignores case; only this
        // dictionary is switched to case-insensitive here.
        return new AhoCorasickDictionaryNerAnnotator( "currencyName", (DictionaryProvider) new CsvDictionaryKeywordProvider(
                context.getResource( "classpath:dictionary/currency/currencyName.csv" ) )
                .setCsvColumnsToCollect( 0, 1 ) )
                .setCaseSensitive( false );
    }

    @Named(CURRENCY_SYMBOL_NER_ANNOTATOR)
    public Annotator currencySymbolNerAnnotator()
    {
        // currency symbols
        String regex = "[$€£฿¢₡₫ƒ₭₤₦₨₱\u17db₪৳₸₮₩¥؋₵₲₴]";
        // Tags a single symbol character with the currencyCode type, the same type the code
        // dictionary emits.
        return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator( "currencyCode", regex );
    }

    @Named(PRICE_NER_ANNOTATOR)
    public Annotator priceNerAnnotator()
    {
        // Under the (?i) that getPriceRegex prepends, this also accepts usd or eur; EURO? covers
        // both EUR and EURO.
        String currencyRegex = "(?:USD|EURO?|GBP|€|£|₤|\\$)";
        String priceRegex = getPriceRegex( currencyRegex );
        return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator( "price", priceRegex ).setUseWholeMatch( false );
    }

    @Named(PRICE_WITHOUT_CURRENCY_NER_ANNOTATOR)
    public Annotator priceWithoutCurrencyNerAnnotator()
    {
        String currencyRegex = "";
        String priceRegex = getPriceRegex( currencyRegex );
        return BaseRegexNerAnnotator.getRe2jPatternRegexNerAnnotator( "priceWithoutCurrency", priceRegex ).setUseWholeMatch( false );
    }

    /**
     * Builds a US-grouping and an EU-grouping alternative, each allowing the currency before or
     * after the amount and an optional minus sign. "$1,234.56" takes the US branch (\$, 1, ,234,
     * .56), while "1.234,56 €" takes the EU branch. A bare "1234" fits both, and the US branch is
     * tried first.
     */
    private String getPriceRegex(String currencyRegex) {
        String signRegex = "(?:-\\s*)?";
        String leftContextRegex = "(?:^|\\s|[(\"'\\[{:])";
        // Allows end of text, whitespace, a comma or period followed by whitespace, a final
        // period, or a closing bracket or quote, so "$5." at the end of the text still matches.
        String rightContextRegex = "(?:$|\\s|[,.]\\s|[.]$|[)\"'\\]}])";

        String priceUSRegex = signRegex + "(?:\\d+(?:[,]\\d{3})*(?:[.]\\d{2})?)";
        String priceEURegex = signRegex + "(?:\\d+(?:[.]\\d{3})*(?:[,]\\d{2})?)";
        String currencyPriceUSRegex = StringUtils.join( "(?:", currencyRegex, "\\s*", priceUSRegex, "|", priceUSRegex, "\\s*", currencyRegex, ")" );
        String currencyPriceEuRegex = StringUtils.join( "(?:", currencyRegex, "\\s*", priceEURegex, "|", priceEURegex, "\\s*", currencyRegex, ")" );
        // The capture group holds only the currency and amount; the boundary characters matched by
        // the context patterns stay outside it.
        String fullPriceUsRegex = StringUtils.join( leftContextRegex, "(", currencyPriceUSRegex, ")", rightContextRegex );
        String fullPriceEuRegex = StringUtils.join( leftContextRegex, "(", currencyPriceEuRegex, ")", rightContextRegex );

        return StringUtils.join( "(?i)", "(?:", fullPriceUsRegex, "|", fullPriceEuRegex, ")" );
    }
}
